package iris.ui.screens

/** Maps every item to null. */
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Returns null whatever the item, so no item gets its own key.
     */
    override fun invoke(item: Any?): Any? = null
}
