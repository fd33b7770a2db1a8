package iris.data

import iris.protocol.CommentaryPayload
import iris.protocol.Frame
import iris.protocol.MediaOfferPayload
import iris.protocol.MediaRef
import iris.protocol.MessagePayload
import iris.protocol.MessageStartPayload
import iris.protocol.MessageStopPayload
import iris.protocol.MessageUpdatePayload
import iris.protocol.PickerChoicePayload
import iris.protocol.ROLE_ASSISTANT
import iris.protocol.ROLE_USER
import iris.protocol.TYPE_COMMENTARY
import iris.protocol.TYPE_MEDIA_OFFER
import iris.protocol.TYPE_MESSAGE
import iris.protocol.TYPE_MESSAGE_START
import iris.protocol.TYPE_MESSAGE_STOP
import iris.protocol.TYPE_MESSAGE_UPDATE
import iris.protocol.TYPE_PICKER_CHOICE
import iris.protocol.TYPE_TODO_UPDATE
import iris.protocol.TYPE_TOOL_END
import iris.protocol.TYPE_TOOL_PROGRESS
import iris.protocol.TYPE_TOOL_START
import iris.protocol.TodoItem
import iris.protocol.TodoUpdatePayload
import iris.protocol.ToolEndPayload
import iris.protocol.ToolProgressPayload
import iris.protocol.ToolStartPayload
import iris.util.nowMillis
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The chat reducer: one timeline per lane (a chat's main lane or one of its threads), the open
 * lane, unread lanes and per-lane todos. Every change goes through MutableStateFlow.update, so
 * calls from several coroutines do not lose each other's writes.
 */
class ChatStore {
    private val _lanes = MutableStateFlow<Map<String, List<ChatItem>>>(emptyMap())
    val lanes: StateFlow<Map<String, List<ChatItem>>> = _lanes.asStateFlow()

    private val _currentLane = MutableStateFlow("default")
    val currentLane: StateFlow<String> = _currentLane.asStateFlow()

    private val _unread = MutableStateFlow<Set<String>>(emptySet())
    val unread: StateFlow<Set<String>> = _unread.asStateFlow()

    private val _todos = MutableStateFlow<Map<String, List<TodoItem>>>(emptyMap())
    val todos: StateFlow<Map<String, List<TodoItem>>> = _todos.asStateFlow()

    @Volatile
    private var streamingEnabled = true

    // With streaming off: the reply started in each lane and not shown until its message.stop.
    private val held = ConcurrentHashMap<String, String>()

    /** A chat's main lane is its id; a thread's lane is "chatId::threadId". */
    fun laneKey(chatId: String, threadId: String?): String =
        if (threadId == null) chatId else "$chatId$LANE_SEP$threadId"

    /** Inverse of [laneKey]. */
    fun parseLane(lane: String): Pair<String, String?> =
        lane.substringBefore(LANE_SEP) to lane.substringAfter(LANE_SEP, "").ifEmpty { null }

    fun setLane(lane: String) {
        _currentLane.value = lane
    }

    fun markUnread(lane: String) = _unread.update { it + lane }

    fun markLaneRead(lane: String) = _unread.update { it - lane }

    fun setStreamingEnabled(enabled: Boolean) {
        streamingEnabled = enabled
    }

    fun loadFromCache(lanes: Map<String, List<ChatItem>>) {
        _lanes.value = lanes
    }

    /** Apply one chat frame to the lane its chat_id/thread_id name (the open lane without them). */
    fun onFrame(frame: Frame) {
        val lane = frame.chatId?.let { laneKey(it, frame.threadId) } ?: _currentLane.value
        when (frame.type) {
            TYPE_MESSAGE -> frame.payloadAs<MessagePayload>()?.let { onMessage(lane, it) }
            TYPE_MESSAGE_START -> frame.payloadAs<MessageStartPayload>()?.let { onStart(lane, it) }
            TYPE_MESSAGE_UPDATE -> frame.payloadAs<MessageUpdatePayload>()?.let { onUpdate(lane, it) }
            TYPE_MESSAGE_STOP -> frame.payloadAs<MessageStopPayload>()?.let { onStop(lane, it) }
            TYPE_COMMENTARY -> frame.payloadAs<CommentaryPayload>()?.let { p ->
                updateLane(lane) { upsert(it, MessageItem(p.messageId, ROLE_ASSISTANT, p.text, nowMillis(), isCommentary = true)) }
            }
            TYPE_TOOL_START -> frame.payloadAs<ToolStartPayload>()?.let { onToolStart(lane, it) }
            TYPE_TOOL_PROGRESS -> frame.payloadAs<ToolProgressPayload>()?.let { p ->
                updateTool(lane, p.index) { it.copy(note = p.note) }
            }
            TYPE_TOOL_END -> frame.payloadAs<ToolEndPayload>()?.let { p ->
                updateTool(lane, p.index) {
                    it.copy(done = true, ok = p.ok, duration = p.duration, outputPreview = p.outputPreview, running = false)
                }
            }
            TYPE_PICKER_CHOICE -> frame.payloadAs<PickerChoicePayload>()?.let { p ->
                updateLane(lane) { items ->
                    val old = items.firstOrNull { it.id == p.pickerId } as? PickerItem
                    upsert(items, PickerItem(p.pickerId, p.title, p.choices, old?.ts ?: nowMillis(), old?.selected))
                }
            }
            TYPE_MEDIA_OFFER -> frame.payloadAs<MediaOfferPayload>()?.let { onMediaOffer(lane, it) }
            TYPE_TODO_UPDATE -> frame.payloadAs<TodoUpdatePayload>()?.let { p ->
                _todos.update { it + (lane to p.todos) }
            }
        }
    }

    // A user message echoes our own send: it takes over the pending row with the same text. An
    // auto-threaded send echoes in its new thread, so the row moves there from the main lane.
    private fun onMessage(lane: String, p: MessagePayload) {
        held.remove(lane, p.messageId)
        val main = parseLane(lane).first
        val isEcho = { it: ChatItem -> it is MessageItem && it.pending && it.role == ROLE_USER && it.text == p.text }
        _lanes.update { lanes ->
            val all = lanes[lane].orEmpty()
            // A history page can bring the message before its echo: the pending row goes then.
            val stale = if (p.role == ROLE_USER && all.any { it.id == p.messageId }) all.indexOfFirst(isEcho) else -1
            val items = all.filterIndexed { k, _ -> k != stale }
            var out = lanes
            var i = items.indexOfFirst { it.id == p.messageId }
            if (i < 0 && p.role == ROLE_USER) i = items.indexOfFirst(isEcho)
            var old = items.getOrNull(i) as? MessageItem
            if (i < 0 && p.role == ROLE_USER && main != lane) {
                val mainItems = lanes[main].orEmpty()
                val j = mainItems.indexOfFirst(isEcho)
                if (j >= 0) {
                    old = mainItems[j] as MessageItem
                    out = out + (main to mainItems.filterIndexed { k, _ -> k != j })
                }
            }
            val item = MessageItem(
                id = p.messageId,
                role = p.role,
                text = p.text,
                ts = p.ts ?: old?.ts ?: nowMillis(),
                status = if (old?.status == MsgStatus.Read) MsgStatus.Read else MsgStatus.Sent,
                reasoning = p.reasoning,
                model = p.model,
                tokens = p.tokens,
                runtime = p.runtime,
                media = withLocalPaths(p.media.map { it.toMediaItem() }, old?.media.orEmpty()),
            )
            out + (lane to if (i >= 0) items.replaced(i, item) else items + item)
        }
    }

    private fun onStart(lane: String, p: MessageStartPayload) {
        if (!streamingEnabled) {
            held[lane] = p.messageId
            return
        }
        updateLane(lane) { items ->
            if (items.any { it.id == p.messageId }) items
            else items + MessageItem(p.messageId, p.role, "", nowMillis(), streaming = true, thinking = true)
        }
    }

    // Each update carries the reply's whole text so far.
    private fun onUpdate(lane: String, p: MessageUpdatePayload) {
        updateLane(lane) { items ->
            val i = items.indexOfFirst { it.id == p.messageId }
            val old = items.getOrNull(i) as? MessageItem
            when {
                old != null -> if (old.streaming) items.replaced(i, old.copy(text = p.text, thinking = p.text.isEmpty())) else items
                !streamingEnabled || held[lane] == p.messageId -> items
                else -> items + MessageItem(p.messageId, ROLE_ASSISTANT, p.text, nowMillis(), streaming = true, thinking = p.text.isEmpty())
            }
        }
    }

    private fun onStop(lane: String, p: MessageStopPayload) {
        held.remove(lane, p.messageId)
        updateLane(lane) { items ->
            val i = items.indexOfFirst { it.id == p.messageId }
            val old = items.getOrNull(i) as? MessageItem
            val item = (old ?: MessageItem(p.messageId, ROLE_ASSISTANT, "", nowMillis())).copy(
                text = p.finalText,
                ts = p.ts ?: old?.ts ?: nowMillis(),
                reasoning = p.reasoning ?: old?.reasoning,
                model = p.model ?: old?.model,
                tokens = p.tokens ?: old?.tokens,
                runtime = p.runtime ?: old?.runtime,
                streaming = false,
                thinking = false,
            )
            if (old != null) return@updateLane items.replaced(i, item)
            // A reply held back while streaming was off goes before the tools already anchored to it.
            val t = items.indexOfFirst { it is ToolItem && it.anchorId == p.messageId }
            if (t >= 0) items.inserted(t, item) else items + item
        }
    }

    // A tool is anchored to the reply it belongs to: the lane's latest assistant message.
    private fun onToolStart(lane: String, p: ToolStartPayload) {
        updateLane(lane) { items ->
            val anchor = held[lane]
                ?: items.lastOrNull { it is MessageItem && it.role == ROLE_ASSISTANT && !it.isSystem }?.id
            val tool = ToolItem(
                id = "${anchor ?: lane}/tool/${p.index}",
                index = p.index,
                name = p.name,
                preview = p.preview,
                args = p.args,
                emoji = p.emoji,
                anchorId = anchor,
                running = true,
            )
            val existing = items.indexOfFirst { it.id == tool.id }
            if (existing >= 0) return@updateLane items.replaced(existing, tool)
            val a = items.indexOfFirst { it.id == anchor }
            if (a < 0) return@updateLane items + tool
            // After the anchor and after the tools already anchored to it.
            var pos = a + 1
            while (pos < items.size && (items[pos] as? ToolItem)?.anchorId == anchor) pos++
            items.inserted(pos, tool)
        }
    }

    // Tool indexes restart with each reply, so the latest tool with that index is the current one.
    private fun updateTool(lane: String, index: Int, transform: (ToolItem) -> ToolItem) {
        updateLane(lane) { items ->
            val i = items.indexOfLast { it is ToolItem && it.index == index }
            if (i < 0) items else items.replaced(i, transform(items[i] as ToolItem))
        }
    }

    private fun onMediaOffer(lane: String, p: MediaOfferPayload) {
        val media = MediaItem(p.mediaId, p.kind, p.mime, p.size, p.filename)
        updateLane(lane) { items ->
            val i = (p.messageId ?: p.mediaId).let { id -> items.indexOfFirst { it is MessageItem && it.id == id } }
            val old = items.getOrNull(i) as? MessageItem
            when {
                old == null -> items + MessageItem(p.messageId ?: p.mediaId, ROLE_ASSISTANT, "", nowMillis(), media = listOf(media))
                old.media.any { it.mediaId == p.mediaId } -> items
                else -> items.replaced(i, old.copy(media = old.media + media))
            }
        }
    }

    /** Stage an outgoing message in [lane] as pending; returns its local id. */
    fun addPending(text: String, lane: String, media: List<MediaItem>): String {
        val id = "local-${UUID.randomUUID()}"
        val item = MessageItem(id, ROLE_USER, text, nowMillis(), pending = true, status = MsgStatus.Pending, media = media)
        updateLane(lane) { it + item }
        return id
    }

    fun failMessage(id: String) = updateMessages { if (it.id == id) it.copy(status = MsgStatus.Failed) else it }

    /** Every message still waiting for its delivery becomes failed. */
    fun failPending() = updateMessages { if (it.status == MsgStatus.Pending) it.copy(status = MsgStatus.Failed) else it }

    /** Put the same row back to pending for a resend. */
    fun rearmForRetry(lane: String, id: String) = updateLane(lane) { items ->
        items.map { if (it is MessageItem && it.id == id) it.copy(pending = true, status = MsgStatus.Pending) else it }
    }

    fun markRead(messageId: String) = updateMessages { if (it.id == messageId) it.copy(status = MsgStatus.Read) else it }

    /** Remove the rows with these ids from every lane, with the tools anchored to them. */
    fun removeMessages(ids: Set<String>) = _lanes.update { lanes ->
        lanes.mapValues { (_, items) -> items.filter { it.id !in ids && (it as? ToolItem)?.anchorId !in ids } }
    }

    fun resolvePicker(pickerId: String, value: String) = _lanes.update { lanes ->
        lanes.mapValues { (_, items) -> items.map { if (it is PickerItem && it.id == pickerId) it.copy(selected = value) else it } }
    }

    /** A local notice in [lane]; it is not cached. */
    fun addSystemMessage(lane: String, text: String) = updateLane(lane) {
        it + MessageItem("sys-${UUID.randomUUID()}", "system", text, nowMillis(), isSystem = true)
    }

    // The ids each lane held when its last history page was asked for.
    private val heldAtRequest = ConcurrentHashMap<String, Set<String>>()

    /** Note what [lane] holds as its history page is asked for; rows that arrive later outlive the page. */
    fun historyRequested(lane: String) {
        heldAtRequest[lane] = _lanes.value[lane].orEmpty().map { it.id }.toSet()
    }

    /**
     * Merge a history page into [lane]: the page replaces the delivered messages the lane held
     * when the page was asked for, later and local rows (pending, system, streaming, pickers)
     * keep their place by time, and tools go back after their anchors.
     */
    fun loadHistory(lane: String, history: List<MessageItem>) = updateLane(lane) { items ->
        val old = items.filterIsInstance<MessageItem>().associateBy { it.id }
        val page = history.map { m ->
            val o = old[m.id] ?: return@map m
            m.copy(
                status = if (o.status == MsgStatus.Read) MsgStatus.Read else m.status,
                media = withLocalPaths(m.media, o.media),
            )
        }
        val pageIds = page.map { it.id }.toSet()
        val local = items.filter {
            it.id !in pageIds && when (it) {
                is MessageItem -> it.pending || it.isSystem || it.streaming || heldAtRequest[lane]?.contains(it.id) == false
                is PickerItem -> true
                is ToolItem -> false
            }
        }
        val merged = ArrayList<ChatItem>(page.size + local.size)
        var j = 0
        for (m in page) {
            while (j < local.size && tsOf(local[j]) < m.ts) merged += local[j++]
            merged += m
        }
        while (j < local.size) merged += local[j++]
        // Tools re-attach as ChatDb.loadLanes does: after the anchor and its earlier tools.
        merged.apply { insertTools(items.filterIsInstance<ToolItem>()) }
    }

    fun setMediaLocalPath(mediaId: String, path: String) = updateMessages { m ->
        if (m.media.none { it.mediaId == mediaId }) m
        else m.copy(media = m.media.map { if (it.mediaId == mediaId) it.copy(localPath = path) else it })
    }

    /** After a lost connection: streamed rows end where they stopped and running tools end. */
    fun finalizeInterrupted() {
        held.clear()
        _lanes.update { lanes ->
            lanes.mapValues { (_, items) ->
                items.map {
                    when {
                        it is MessageItem && (it.streaming || it.thinking) -> it.copy(streaming = false, thinking = false)
                        it is ToolItem && !it.done -> it.copy(done = true, running = false)
                        else -> it
                    }
                }
            }
        }
    }

    /** Forget the replies held back for a connection that is gone. */
    fun clearTransientState() {
        held.clear()
    }

    fun clear() {
        held.clear()
        _lanes.value = emptyMap()
        _currentLane.value = "default"
        _unread.value = emptySet()
        _todos.value = emptyMap()
    }

    private fun updateLane(lane: String, transform: (List<ChatItem>) -> List<ChatItem>) =
        _lanes.update { it + (lane to transform(it[lane].orEmpty())) }

    private fun updateMessages(transform: (MessageItem) -> MessageItem) = _lanes.update { lanes ->
        lanes.mapValues { (_, items) -> items.map { if (it is MessageItem) transform(it) else it } }
    }

    private fun upsert(items: List<ChatItem>, item: ChatItem): List<ChatItem> {
        val i = items.indexOfFirst { it.id == item.id }
        return if (i >= 0) items.replaced(i, item) else items + item
    }

    private fun List<ChatItem>.replaced(index: Int, item: ChatItem): List<ChatItem> =
        toMutableList().apply { set(index, item) }

    private fun List<ChatItem>.inserted(index: Int, item: ChatItem): List<ChatItem> =
        toMutableList().apply { add(index, item) }

    private fun tsOf(item: ChatItem): Long = when (item) {
        is MessageItem -> item.ts
        is PickerItem -> item.ts
        is ToolItem -> 0L
    }

    // A message without media of its own keeps the old ones; files already pulled keep their paths.
    private fun withLocalPaths(media: List<MediaItem>, old: List<MediaItem>): List<MediaItem> {
        if (media.isEmpty()) return old
        val paths = old.associate { it.mediaId to it.localPath }
        return media.map { if (it.localPath == null) it.copy(localPath = paths[it.mediaId]) else it }
    }

    private fun MediaRef.toMediaItem() = MediaItem(mediaId, kind, mime, size, filename)

    private companion object {
        const val LANE_SEP = "::"
    }
}
