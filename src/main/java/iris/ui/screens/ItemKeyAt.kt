/*
 * Turns a per-item key function into a lookup by list index.
 */
package iris.ui.screens

internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override operator fun invoke(index: Int) = key(items[index])
}
