package iris.ui.screens

import iris.protocol.ChannelInfo

// Maps a lazy-list index to the content type of the item at that position.
class ChannelDrawerItemContentType(
    private val contentType: (ChannelInfo) -> Any?,
    private val items: List<ChannelInfo>,
) : (Any?) -> Any? {
    /**
     * Same index rules as the key lookup; index 0 yields contentType(items[0]), which may be null.
     */
    override fun invoke(index: Any?): Any? =
        contentType(items[(index as Number).toInt()])
}
