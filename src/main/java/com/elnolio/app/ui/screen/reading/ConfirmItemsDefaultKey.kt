package com.elnolio.app.ui.screen.reading

/** items 的默认 lambda：恒返回 null。 */
internal object ConfirmItemsDefaultKey : (Any) -> Any? {
    /**
     * A null key makes the lazy list key rows by position.
     */
    override operator fun invoke(it: Any): Any? = null
}
