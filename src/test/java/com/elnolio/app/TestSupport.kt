package com.elnolio.app

import com.elnolio.app.di.ServiceLocator
import com.elnolio.app.security.DatabaseEncryptor

/**
 * Robolectric gives each test a fresh application and files, while these singletons outlive it:
 * drop them so the next init opens the new test's database.
 */
fun resetApp() {
    ServiceLocator::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(ServiceLocator, false)
    DatabaseEncryptor.resetForShred()
}
