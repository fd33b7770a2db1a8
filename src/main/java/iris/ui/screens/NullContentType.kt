package iris.ui.screens

/** Maps every item to null. */
internal object NullContentType : (Any?) -> Any? {
    /**
     * Returns null whatever the item, so every item reports the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
