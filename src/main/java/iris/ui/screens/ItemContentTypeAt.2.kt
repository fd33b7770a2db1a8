package iris.ui.screens

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Adapts a per-item content type function to an index; the index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
