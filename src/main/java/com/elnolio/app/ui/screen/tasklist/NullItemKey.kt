/*
 * A function object that ignores its argument and always returns null.
 */
package com.elnolio.app.ui.screen.tasklist

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? =
        null
}
