/*
 * STAND-IN for the phone's keystore (Robolectric has none). A java.security.Provider named
 * "AndroidKeyStore" offering:
 *   - KeyStore "AndroidKeyStore": in memory only, one static map shared by every instance;
 *     load(null) works; holds secret keys by alias.
 *   - KeyGenerator "AES": init with android.security.keystore.KeyGenParameterSpec (alias and key
 *     size read by reflection, since the spec may come from Robolectric's sandbox class loader),
 *     makes a real AES key (SecretKeySpec) and stores it under the alias.
 * Keys are plain SecretKeySpec, so the JDK's own Cipher "AES/GCM/NoPadding" works with them.
 * Installed by the host side (java.security properties file stubs/keystore.security), never by
 * the app's code.
 */
package com.elnolio.stubs.keystore;

import java.security.Provider;

public final class AndroidKeyStoreProvider extends Provider {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "AndroidKeyStore";

    @SuppressWarnings("deprecation")
    public AndroidKeyStoreProvider() {
        super(NAME, 1.0, "In-memory stand-in for Android's keystore (test use only)");
        put("KeyStore." + NAME, InMemoryKeyStoreSpi.class.getName());
        put("KeyGenerator.AES", AesKeyGeneratorSpi.class.getName());
    }
}
