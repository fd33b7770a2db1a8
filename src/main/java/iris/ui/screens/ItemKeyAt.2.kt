package iris.ui.screens

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Adapts a per-item key function to an index; the index must be within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
