package iris.ui.screens

import iris.data.ChatItem

private class ItemContentTypeAt(
    private val contentType: (ChatItem) -> Any?,
    private val items: List<ChatItem>
) : (Int) -> Any? {
    /**
     * Maps a list index to its item's content type, which may be null.
     */
    override operator fun invoke(index: Int) = contentType(items[index])
}
