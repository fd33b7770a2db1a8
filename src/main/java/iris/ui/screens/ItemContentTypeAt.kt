/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package iris.ui.screens

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}
