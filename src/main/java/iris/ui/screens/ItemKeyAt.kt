package iris.ui.screens

import iris.data.ChatItem

private class ItemKeyAt(
    private val key: (ChatItem) -> Any,
    private val items: List<ChatItem>
) : (Int) -> Any {
    /**
     * Index must lie within items, or IndexOutOfBoundsException is thrown.
     */
    override operator fun invoke(index: Int) = key(items[index])
}
