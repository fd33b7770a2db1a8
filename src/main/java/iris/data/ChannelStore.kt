/*
 * Holds the known channels as a StateFlow list and keeps it in step with gateway channel frames. A
 * list frame replaces everything, and a create frame adds a channel or replaces the one with its
 * chatId. Renames and the local setters rewrite only the matching entries, and a delete drops a
 * chat together with its threads. Every change writes a new list into the flow. Readers get
 * snapshots from channels, byId or defaultChannel.
 */
package iris.data

import iris.protocol.ChannelDeletedPayload
import iris.protocol.ChannelInfo
import iris.protocol.ChannelListPayload
import iris.protocol.ChannelRenamePayload
import iris.protocol.Frame
import iris.protocol.TYPE_CHANNEL_CREATED
import iris.protocol.TYPE_CHANNEL_DELETED
import iris.protocol.TYPE_CHANNEL_LIST
import iris.protocol.TYPE_CHANNEL_RENAMED
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The known channels and threads, in the gateway's order. */
class ChannelStore {
    private val _channels = MutableStateFlow<List<ChannelInfo>>(emptyList())
    val channels: StateFlow<List<ChannelInfo>> = _channels.asStateFlow()

    /**
     * Linear scan; if setAll was given duplicate chatIds, the first match wins.
     */
    fun byId(chatId: String): ChannelInfo? = _channels.value.firstOrNull { it.chatId == chatId }

    /**
     * Null when no entry is flagged; setDefault leaves at most one flagged, but a list from setAll
     * or the cache can flag several, and then the first wins.
     */
    fun defaultChannel(): ChannelInfo? = _channels.value.firstOrNull { it.isDefault }

    fun setAll(channels: List<ChannelInfo>) {
        _channels.value = channels
    }

    fun loadFromCache(channels: List<ChannelInfo>) = setAll(channels)

    fun clear() = setAll(emptyList())

    fun onFrame(frame: Frame) {
        when (frame.type) {
            // A payload that does not parse gives null, so the current list stays as it is.
            TYPE_CHANNEL_LIST -> frame.payloadAs<ChannelListPayload>()?.let { setAll(it.channels) }
            // A repeated create for a known chatId replaces that entry where it stands, so its
            // position is kept; an unknown chatId is appended at the end.
            TYPE_CHANNEL_CREATED -> frame.payloadAs<ChannelInfo>()?.let { ch ->
                _channels.update { list ->
                    if (list.any { it.chatId == ch.chatId }) list.map { if (it.chatId == ch.chatId) ch else it }
                    else list + ch
                }
            }
            TYPE_CHANNEL_RENAMED -> {
                // Returns from onFrame when the frame has no chatId, so a rename without one is
                // ignored.
                val chatId = frame.chatId ?: return
                frame.payloadAs<ChannelRenamePayload>()?.let { p -> edit(chatId) { it.copy(name = p.name) } }
            }
            // Deleting a chat also drops its threads.
            TYPE_CHANNEL_DELETED -> frame.payloadAs<ChannelDeletedPayload>()?.let { del ->
                _channels.update { list -> list.filterNot { it.chatId == del.chatId || it.parentChatId == del.chatId } }
            }
        }
    }

    /** Exactly one default: [chatId]. */
    fun setDefault(chatId: String) = _channels.update { list ->
        list.map { it.copy(isDefault = it.chatId == chatId) }
    }

    fun setFavorite(chatId: String, on: Boolean) = edit(chatId) { it.copy(favorite = on) }

    fun setAutomation(chatId: String, on: Boolean) = edit(chatId) { it.copy(automation = on) }

    fun setIcon(chatId: String, icon: String?, color: String?) = edit(chatId) { it.copy(icon = icon, color = color) }

    /**
     * An unknown chatId maps every entry unchanged; StateFlow does not re-emit a value equal to
     * the current one, so collectors see nothing.
     */
    private fun edit(chatId: String, transform: (ChannelInfo) -> ChannelInfo) = _channels.update { list ->
        list.map { if (it.chatId == chatId) transform(it) else it }
    }
}
