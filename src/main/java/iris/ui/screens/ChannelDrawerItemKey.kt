package iris.ui.screens

import iris.protocol.ChannelInfo

// Maps a lazy-list index to the key of the item at that position.
class ChannelDrawerItemKey(
    private val key: (ChannelInfo) -> Any,
    private val items: List<ChannelInfo>,
) : (Any?) -> Any {
    /**
     * The index must be a Number within the bounds of items, or the cast or lookup throws; index 2
     * yields key(items[2]).
     */
    override fun invoke(index: Any?): Any =
        key(items[(index as Number).toInt()])
}
