package iris.state

import iris.data.ChannelStore
import iris.data.ChatDb
import iris.data.ChatStore
import iris.data.MediaItem
import iris.data.MessageItem
import iris.data.MsgStatus
import iris.data.SecureStore
import iris.media.MediaCache
import iris.media.isValidMediaId
import iris.media.kindFromMime
import iris.net.GatewayClient
import iris.platform.PickedFile
import iris.platform.createCacheDriver
import iris.platform.isAppForeground
import iris.platform.mediaCacheBaseDir
import iris.platform.postSystemNotification
import iris.protocol.Frame
import iris.protocol.HIGH_PRIORITY_NOTIF_KINDS
import iris.protocol.HistoryMessage
import iris.protocol.MediaOfferPayload
import iris.protocol.ROLE_USER
import iris.protocol.SearchHit
import iris.protocol.SlashCommand
import iris.protocol.channelCreateFrame
import iris.protocol.channelDeleteFrame
import iris.protocol.channelFavoriteFrame
import iris.protocol.channelIconFrame
import iris.protocol.channelListFrame
import iris.protocol.channelRenameFrame
import iris.protocol.channelSetAutomationFrame
import iris.protocol.channelSetDefaultFrame
import iris.protocol.commandsCatalogFrame
import iris.protocol.historyFrame
import iris.protocol.messageDeleteFrame
import iris.protocol.pickerSelectFrame
import iris.protocol.searchFrame
import iris.protocol.syncFrame
import iris.ui.theme.Backdrop
import iris.ui.theme.BackgroundMode
import iris.ui.theme.UserTheme
import iris.util.IrisLog
import iris.util.STREAM_SMOOTHNESS_MAX
import iris.util.STREAM_SMOOTHNESS_MIN

import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.atomic.AtomicLong

import kotlin.random.Random
import kotlin.random.asKotlinRandom
import kotlin.time.TimeMark

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.update

/**
 * The app's orchestrator. Owns the gateway client and the state stores, and
 * exposes the outbound intents the UI calls.
 */
class IrisController(internal val store: SecureStore) {

    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + Dispatchers.Default)

    val client = GatewayClient(scope, store)
    val chat = ChatStore()
    val channels = ChannelStore()

    // Local snapshot cache, seeded into the stores at startup and written back
    // by the debounced collectors below.
    val chatDb = ChatDb(createCacheDriver())

    internal val _typing = MutableStateFlow(false)
    val typing = _typing.asStateFlow()

    // Tool-row verbosity.
    private val _toolDetail = MutableStateFlow(ToolDetail.fromName(store.toolDetail))
    val toolDetail = _toolDetail.asStateFlow()

    /** Cycle Everything → Truncated → Nothing → Everything and persist the choice. */
    fun cycleToolDetail() {
        _toolDetail.value = when (_toolDetail.value) {
            ToolDetail.EVERYTHING -> ToolDetail.TRUNCATED
            ToolDetail.TRUNCATED -> ToolDetail.NOTHING
            ToolDetail.NOTHING -> ToolDetail.EVERYTHING
        }
        // Stored as the lowercase enum name.
        store.toolDetail = _toolDetail.value.name.lowercase()
    }

    /** Set the tool-row verbosity and persist it; no-op if unchanged. */
    fun setToolDetail(detail: ToolDetail) {
        if (detail == _toolDetail.value) return
        _toolDetail.value = detail
        store.toolDetail = detail.name.lowercase()
    }

    private val _homeChannel = MutableStateFlow("default")
    val homeChannel = _homeChannel.asStateFlow()

    // Lanes we've already fetched history for this session. Avoids refetching on
    // every Hello.
    internal val historyLoaded = Collections.synchronizedSet(mutableSetOf<String>())

    // Connection status for the server chip. `null` until the first state event.
    internal val _gatewayStatus = MutableStateFlow<String?>(null)
    val gatewayStatus = _gatewayStatus.asStateFlow()

    // Gateway version string from the HelloAck capabilities.
    internal val _gatewayVersion = MutableStateFlow("")
    val gatewayVersion = _gatewayVersion.asStateFlow()

    // Whether the open lane is scrolled to its newest message.
    @Volatile
    var currentLaneAtBottom = true

    // ArrivalTracker — any incoming agent content is recorded as unread unless
    // the person is provably looking at the lane.
    private val _foreground = MutableStateFlow(isAppForeground())
    val foreground = _foreground.asStateFlow()
    private val countedMessageIds: MutableMap<String, String> = HashMap()
    internal val lastHighPriorityBannerAt = HashMap<String, TimeMark>()

    @Volatile
    internal var restartAnnounced: Boolean = false

    @Volatile
    internal var lastPushedCursor: Long = 0L

    @Volatile
    internal var consumedCursor: Long = store.syncCursor
    private var cursorSaveJob: Job? = null

    fun setForeground(fg: Boolean) { _foreground.value = fg }

    /** Mark [lane] unread for an incoming assistant message, counting each message once. */
    internal fun noteIncomingAssistantMessage(lane: String, messageId: String?) {
        // Only the last counted id per lane is remembered, so a repeated event for the same
        // message marks the lane unread once. A null id is never deduplicated and counts every
        // time.
        if (messageId != null && countedMessageIds[lane] == messageId) return
        // Being read needs all three: the lane is open, the app is in the foreground, and the
        // transcript is at its newest message.
        val beingRead = lane == chat.currentLane.value && isAppForeground() && currentLaneAtBottom
        // When the lane is being read the id is not recorded, so the same message arriving again
        // after the person leaves or scrolls up still counts.
        if (!beingRead) {
            if (messageId != null) countedMessageIds[lane] = messageId
            chat.markUnread(lane)
        }
    }

    // A frame whose cursor is at or below the last pushed cursor was already applied.
    internal fun isPushedReplay(frame: Frame): Boolean =
        frame.cursor?.let { it <= lastPushedCursor } ?: false

    /** Persist the consumed sync cursor once updates have been quiet for a moment. */
    internal fun persistCursorDebounced() {
        cursorSaveJob?.cancel()
        cursorSaveJob = scope.launch {
            delay(CACHE_SAVE_DEBOUNCE_MS)
            // Taking the max with the stored value means a lower consumedCursor can never move the
            // persisted cursor back. The job is cancelled and relaunched on every call, so a burst
            // of updates gives one write 750 ms after the last one.
            store.syncCursor = maxOf(store.syncCursor, consumedCursor)
        }
    }

    /** Persist the consumed sync cursor immediately; the stored cursor never moves back. */
    internal fun persistCursorNow() {
        // Cancelling the pending debounced write first avoids a second write of the same value.
        cursorSaveJob?.cancel()
        store.syncCursor = maxOf(store.syncCursor, consumedCursor)
    }

    private val _threadsEnabled = MutableStateFlow(store.threadsEnabled)
    val threadsEnabled = _threadsEnabled.asStateFlow()

    private val _streamingEnabled = MutableStateFlow(store.streamingEnabled)
    val streamingEnabled = _streamingEnabled.asStateFlow()

    fun toggleThreads() {
        _threadsEnabled.value = !_threadsEnabled.value
        store.threadsEnabled = _threadsEnabled.value
    }

    // Streaming off = replies land whole (bubble appears once complete, no tokens).
    fun toggleStreaming() {
        _streamingEnabled.value = !_streamingEnabled.value
        store.streamingEnabled = _streamingEnabled.value
        chat.setStreamingEnabled(_streamingEnabled.value)
    }

    // Stream smoothness (the Settings slider), clamped to 0.2..0.8.
    private val _streamSmoothness = MutableStateFlow(store.streamSmoothness.coerceIn(STREAM_SMOOTHNESS_MIN, STREAM_SMOOTHNESS_MAX))
    val streamSmoothness = _streamSmoothness.asStateFlow()

    fun setStreamSmoothness(value: Float) {
        val clamped = value.coerceIn(STREAM_SMOOTHNESS_MIN, STREAM_SMOOTHNESS_MAX)
        // Compared after clamping, so an out-of-range value that clamps to the current one neither
        // emits nor writes the store. Example: 0.9 with the current value at 0.8 is a no-op.
        if (clamped == _streamSmoothness.value) return
        _streamSmoothness.value = clamped
        store.streamSmoothness = clamped
    }

    private val _reasoningAutoCollapse = MutableStateFlow(store.reasoningAutoCollapse)
    val reasoningAutoCollapse = _reasoningAutoCollapse.asStateFlow()

    fun toggleReasoningAutoCollapse() {
        _reasoningAutoCollapse.value = !_reasoningAutoCollapse.value
        store.reasoningAutoCollapse = _reasoningAutoCollapse.value
    }

    private val _runtimeFooterEnabled = MutableStateFlow(store.runtimeFooterEnabled)
    val runtimeFooterEnabled = _runtimeFooterEnabled.asStateFlow()

    fun toggleRuntimeFooter() {
        _runtimeFooterEnabled.value = !_runtimeFooterEnabled.value
        store.runtimeFooterEnabled = _runtimeFooterEnabled.value
    }

    private val _runtimeFooterFields = MutableStateFlow(
        parseRuntimeFields(store.runtimeFooterFields),
    )
    val runtimeFooterFields = _runtimeFooterFields.asStateFlow()

    fun toggleRuntimeField(field: String) {
        val current = _runtimeFooterFields.value
        val updated = if (field in current) current - field else current + field
        _runtimeFooterFields.value = updated
        // Turning every field off stores an empty string, which parseRuntimeFields turns back into
        // RUNTIME_FIELDS_DEFAULT on the next launch; the in-memory list stays empty until then.
        store.runtimeFooterFields = updated.joinToString(",")
    }

    // Appearance settings. Every change is written back to the store and the
    // chat screen re-themes live.
    private val _theme = MutableStateFlow(
        UserTheme(
            userBubbleColor = store.userBubbleColor,
            agentBubbleColor = store.agentBubbleColor,
            backgroundMode = BackgroundMode.entries
                .firstOrNull { it.name.equals(store.backgroundMode, true) }
                ?: BackgroundMode.Color,
            backgroundColor = store.backgroundColor,
            backgroundImagePath = store.backgroundImagePath.ifBlank { null },
        ),
    )
    val theme = _theme.asStateFlow()

    fun setUserBubbleColor(argb: Int) = updateTheme { it.copy(userBubbleColor = argb) }
    fun setAgentBubbleColor(argb: Int) = updateTheme { it.copy(agentBubbleColor = argb) }
    fun setBackgroundColor(argb: Int) = updateTheme { it.copy(backgroundColor = argb) }
    fun setBackgroundMode(mode: BackgroundMode) = updateTheme {
        val path = if (mode == BackgroundMode.Image) {
            // Switching to Image with no stored path falls back to Backdrop.DEFAULT.path. Every
            // other mode keeps the path, so switching back to Image restores it.
            it.backgroundImagePath.takeUnless { p -> p.isNullOrBlank() }
                ?: Backdrop.DEFAULT.path
        } else {
            it.backgroundImagePath
        }
        it.copy(backgroundMode = mode, backgroundImagePath = path)
    }

    fun setBackgroundImagePath(path: String?) = updateTheme { it.copy(backgroundImagePath = path) }
    fun removeBackgroundImage() = updateTheme {
        it.copy(backgroundMode = BackgroundMode.Color, backgroundImagePath = null)
    }

    fun resetTheme() = updateTheme { UserTheme() }

    private fun updateTheme(transform: (UserTheme) -> UserTheme) {
        val t = transform(_theme.value)
        _theme.value = t
        store.userBubbleColor = t.userBubbleColor
        store.agentBubbleColor = t.agentBubbleColor
        store.backgroundMode = t.backgroundMode.name.lowercase()
        store.backgroundColor = t.backgroundColor
        // A null path is stored as an empty string, and the initial theme reads a blank value back
        // as null. The mode is stored as its lowercase name and matched case-insensitively on
        // load, with unknown names falling back to Color.
        store.backgroundImagePath = t.backgroundImagePath ?: ""
    }

    // Global text-size scale, clamped to [FONT_SCALE_MIN, FONT_SCALE_MAX].
    private val _fontSizeScale = MutableStateFlow(store.fontSizeScale.coerceIn(FONT_SCALE_MIN, FONT_SCALE_MAX))
    val fontSizeScale = _fontSizeScale.asStateFlow()

    fun setFontSizeScale(scale: Float) {
        val clamped = scale.coerceIn(FONT_SCALE_MIN, FONT_SCALE_MAX)
        if (clamped == _fontSizeScale.value) return
        _fontSizeScale.value = clamped
        store.fontSizeScale = clamped
    }

    // Channel-scoped search. Ephemeral — not persisted.
    internal val _searchResults = MutableStateFlow<List<SearchHit>>(emptyList())
    val searchResults = _searchResults.asStateFlow()
    internal val _searching = MutableStateFlow(false)
    val searching = _searching.asStateFlow()
    private val _lastQuery = MutableStateFlow("")
    val lastQuery = _lastQuery.asStateFlow()

    // Slash commands: the cached catalog from CommandsCatalog (empty offline).
    internal val _slashCommands = MutableStateFlow<List<SlashCommand>>(emptyList())
    val slashCommands = _slashCommands.asStateFlow()

    // Downloaded media cache.
    internal val mediaCache = MediaCache(mediaCacheBaseDir())
    private val _attachments = MutableStateFlow<List<PendingAttachment>>(emptyList())
    val attachments = _attachments.asStateFlow()

    /** A composer attachment. `path` is the picked file; created on pick
     *  (`uploading`), resolves to `mediaRef` on success, or `error` on failure. */
    data class PendingAttachment(
        val id: String,
        val filename: String,
        val mime: String,
        val size: Long,
        val kind: String,
        val path: String? = null,
        val uploading: Boolean = true,
        val mediaRef: String? = null,
        val error: String? = null,
    )

    // Notification banners — an in-memory queue. `persistent` banners stay until
    // dismissed, within the capacity cap; the others auto-clear after five seconds.
    data class Banner(
        val id: Long,
        val kind: String,
        val title: String,
        val body: String,
        val chatId: String?,
        val threadId: String?,
        val persistent: Boolean,
    )

    private val _banners = MutableStateFlow<List<Banner>>(emptyList())
    val banners = _banners.asStateFlow()
    private val bannerSeq = AtomicLong(0)

    fun dismissBanner(id: Long) {
        _banners.value = _banners.value.filterNot { it.id == id }
    }

    /** Queue a banner. Persistent banners are all kept; the rest fill the remaining room. */
    internal fun pushBanner(kind: String, title: String, body: String, chatId: String?, threadId: String?) {
        val persistent = kind in HIGH_PRIORITY_NOTIF_KINDS
        val banner = Banner(bannerSeq.getAndIncrement(), kind, title, body, chatId, threadId, persistent)
        val merged = _banners.value + banner
        val keptPersistent = merged.filter { it.persistent }
        val room = (MAX_BANNERS - keptPersistent.size).coerceAtLeast(0)
        // Worked example with MAX_BANNERS = 5: three persistent banners leave room for the two
        // newest non-persistent ones, and older non-persistent ones are dropped. Persistent
        // banners are never trimmed, so six of them give room 0 and a list of six. Persistent
        // banners always end up ahead of the others, whatever order they arrived in.
        _banners.value = keptPersistent + merged.filterNot { it.persistent }.takeLast(room)
        if (!persistent) {
            scope.launch {
                delay(5_000L)
                // Removal is by id, so this is a no-op when the banner was already dismissed or
                // trimmed out by a later push. Timers ending together each remove their own banner.
                _banners.update { list -> list.filterNot { it.id == banner.id } }
            }
        }
    }

    /** Post a system notification for a message while the app is in the background,
     *  unless a high-priority banner for the same lane was just shown. */
    internal fun notifyMessageIfBackgrounded(chatId: String?, threadId: String?, text: String) {
        if (isAppForeground()) return
        if (text.isBlank()) return
        if (chatId != null) {
            val mark = lastHighPriorityBannerAt[chat.laneKey(chatId, threadId)]
            // A high-priority banner for the same lane key within the last 5 seconds suppresses
            // the system notification.
            if (mark != null && mark.elapsedNow().inWholeMilliseconds < BANNER_NOTIFY_SUPPRESS_MS) return
        }
        // A null chatId skips the suppression check and posts under "default"; the title falls
        // back to "Iris" when the channel is unknown.
        val id = chatId ?: "default"
        val chatName = channels.byId(id)?.name
        postSystemNotification(id, chatName, chatName ?: "Iris", preview(text), threadId)
    }

    /** Single-line preview of [text], cut to [limit] characters with an ellipsis. */
    private fun preview(text: String, limit: Int = 120): String {
        val flat = text.replace('\n', ' ').replace('\t', ' ').trim()
        // Example with limit 120: a 130-character text keeps its first 120 characters, loses
        // trailing spaces and gains "…", so the result is at most 121 characters. Newlines and
        // tabs were turned into spaces first.
        return if (flat.length <= limit) flat else flat.take(limit).trimEnd() + "\u2026"
    }

    // Deep link from a tapped notification, held until the client is connected.
    private var pendingDeepLink: Pair<String, String?>? = null

    fun openDeepLink(chatId: String?, threadId: String?) {
        if (chatId.isNullOrBlank()) return
        // Stored even while disconnected; it is applied at once only when already Connected.
        pendingDeepLink = chatId to threadId
        if (client.state.value is GatewayClient.State.Connected) applyDeepLink()
    }

    internal fun applyDeepLink() {
        val link = pendingDeepLink ?: return
        // Cleared before opening, so a repeated applyDeepLink does nothing until openDeepLink
        // stores a new link.
        pendingDeepLink = null
        if (link.second.isNullOrBlank()) {
            openChannel(link.first)
        } else {
            openThread(link.first, link.second!!)
        }
    }

    init {
        // Seed the stores from the cache BEFORE the debounced collectors exist.
        chat.loadFromCache(chatDb.loadLanes())
        channels.loadFromCache(chatDb.loadChannels())
        // Restore the last open lane.
        chatDb.metaGet(META_LAST_LANE)?.let { chat.setLane(it) }

        chat.setStreamingEnabled(_streamingEnabled.value)

        // Persist after every burst settles.
        scope.launch {
            // Each collector writes once after 750 ms without change, and its first emission is
            // the state just seeded from the cache.
            chat.lanes.debounce(CACHE_SAVE_DEBOUNCE_MS).collect(LanesCollector(this@IrisController))
        }
        scope.launch {
            channels.channels.debounce(CACHE_SAVE_DEBOUNCE_MS).collect(ChannelsCollector(this@IrisController))
        }
        scope.launch {
            chat.currentLane.debounce(CACHE_SAVE_DEBOUNCE_MS)
                .collect(LastLaneCollector(this@IrisController))
        }

        // Follow foreground changes.
        scope.launch {
            foreground.collect(ForegroundCollector(this@IrisController))
        }

        // Single dispatcher: one collector → one `when` into the stores.
        scope.launch {
            client.events.collect(FrameCollector(this@IrisController))
        }

        // Invalidate reconnect-volatile state on every socket drop. `prev` is only
        // read/written from the collector coroutine.
        scope.launch {
            var prev: GatewayClient.State? = null
            // Clears on Disconnected or Reconnecting, and also on any change away from a Connected
            // state, whatever the new state is. The hello's Connected state carries the gateway
            // version, so it is filled in again here, after the clear, whichever of this collector
            // and the HelloAck callback runs first.
            client.state.collect { s ->
                if (s is GatewayClient.State.Disconnected ||
                    s is GatewayClient.State.Reconnecting ||
                    prev is GatewayClient.State.Connected
                ) {
                    _typing.value = false
                    _gatewayVersion.value = ""
                    chat.clearTransientState()
                }
                if (s is GatewayClient.State.Connected) _gatewayVersion.value = s.caps.appVersion
                // Updated after the check, so the test above sees the state being left.
                prev = s
            }
        }

        scope.launch {
            client.state.collect(IrisControllerStatusCollector(this@IrisController))
        }

        // Give this device a push topic once.
        if (store.ntfyTopic.isBlank()) {
            // The suffix is a ten-digit number from SecureRandom in [1_000_000_000,
            // 9_999_999_999), upper bound excluded. It is generated only while the stored topic is
            // blank, so it stays fixed across launches.
            store.ntfyTopic =
                "iris-${store.deviceId}-${SecureRandom().asKotlinRandom().nextLong(1_000_000_000L, 9_999_999_999L)}"
        }

        // On each (re)connect, apply the Hello's channels and restore the open lane.
        // Errors are logged rather than propagated into the client.
        client.onHelloAck = { connected ->
            try {
                onConnectedLane(connected)
                scope.launch { reconcileAfterDelay() }
            } catch (e: Exception) {
                IrisLog.e("onConnectedLane failed: $e")
            }
        }
        // The HelloAck handler is registered before start(), so it is in place for the first
        // connection.
        client.start()
    }

    /** Apply the Hello's version and channels, then reload the restored lane, or
     *  fall back to the home channel if that lane no longer exists. */
    private fun onConnectedLane(connected: GatewayClient.State.Connected) {
        _gatewayVersion.value = connected.caps.appVersion
        // An empty channel list in the Hello keeps the cached channels instead of wiping them.
        if (connected.channels.isNotEmpty()) channels.setAll(connected.channels)
        val home = connected.channels.firstOrNull { it.isDefault }?.chatId
        _homeChannel.value = home ?: "default"
        // With no default channel the home falls back to "default", and neither the current lane
        // nor its history is touched.
        if (home == null) return
        val (restoredChat, restoredThread) = chat.parseLane(chat.currentLane.value)
        // Thread ids are looked up in the same channel store as chats; the restored lane is kept
        // only if both its chat and its thread are known.
        val restoredValid = channels.byId(restoredChat) != null &&
            (restoredThread == null || channels.byId(restoredThread) != null)
        if (restoredValid) {
            loadHistory(restoredChat, restoredThread)
        } else {
            chat.setLane(home)
            loadHistory(home)
        }
    }

    // ---------------- Outbound intents ----------------

    /** Mark the open lane as read. */
    fun markCurrentLaneRead() {
        chat.markLaneRead(chat.currentLane.value)
    }

    /** Open a channel's main lane and load its history. */
    fun openChannel(chatId: String) {
        chat.setLane(chatId)
        loadHistory(chatId)
    }

    /**
     * Open a thread lane. Thread-scoped so loadHistory targets the thread's
     * transcript, not the parent main lane.
     */
    fun openThread(chatId: String, threadId: String) {
        chat.setLane(chat.laneKey(chatId, threadId))
        loadHistory(chatId, threadId)
    }

    /**
     * Resolve a picker tile. Optimistically collapses the tile so the choice lands
     * instantly, then sends the picker selection.
     */
    fun selectPicker(pickerId: String, value: String) {
        chat.resolvePicker(pickerId, value)
        client.sendFrame(pickerSelectFrame(0, pickerId, value))
    }

    fun createChannel(name: String) {
        val n = name.trim()
        if (n.isEmpty()) return
        client.sendFrame(channelCreateFrame(0, n))
    }

    /** Create a thread under [parentChatId]. */
    fun createThread(name: String, parentChatId: String) {
        val n = name.trim()
        if (n.isEmpty()) return
        client.sendFrame(channelCreateFrame(0, n, "thread", parentChatId))
    }

    fun renameChannel(chatId: String, name: String) {
        val n = name.trim()
        if (n.isEmpty()) return
        client.sendFrame(channelRenameFrame(0, chatId, n))
    }

    fun setDefaultChannel(chatId: String) {
        channels.setDefault(chatId) // optimistic flip
        client.sendFrame(channelSetDefaultFrame(0, chatId))
    }

    /** Pin/unpin a lane: optimistic flip + intent frame. */
    fun setChannelFavorite(chatId: String, on: Boolean) {
        channels.setFavorite(chatId, on)
        client.sendFrame(channelFavoriteFrame(0, chatId, on))
    }

    /** Toggle a lane's automation-routing tag. Optimistic flip + intent frame. */
    fun setChannelAutomation(chatId: String, on: Boolean) {
        channels.setAutomation(chatId, on)
        client.sendFrame(channelSetAutomationFrame(0, chatId, on))
    }

    /** Set or clear a lane's chip icon + accent. Optimistic locally + intent frame. */
    fun setChannelIcon(chatId: String, icon: String?, color: String?) {
        channels.setIcon(chatId, icon, color)
        client.sendFrame(channelIconFrame(0, chatId, icon, color))
    }

    /** Delete a lane. No optimistic removal; the confirm dialog lives at the call site. */
    fun deleteChannel(chatId: String) {
        client.sendFrame(channelDeleteFrame(0, chatId))
    }

    /** Pull a fresh `channel_list` on demand. */
    fun refreshChannels() {
        client.sendFrame(channelListFrame(0))
    }

    /** Scoped search: one chat/topic or all; topic scope carries chat+thread. */
    fun search(
        query: String,
        scope: String = "all",
        chatId: String? = null,
        threadId: String? = null,
    ) {
        val q = query.trim()
        // A blank query returns early and leaves the previous results and lastQuery in place.
        if (q.isEmpty()) return
        _lastQuery.value = q
        _searching.value = true
        client.sendFrame(searchFrame(0, q, scope, chatId, threadId))
    }

    /** Reset on close/backgrounding. */
    fun clearSearch() {
        _searchResults.value = emptyList()
        _lastQuery.value = ""
        _searching.value = false
    }

    /** Pull the slash-command catalog once Connected. No-op offline (catalog stays empty). */
    fun requestCommandsCatalog() {
        if (client.state.value !is GatewayClient.State.Connected) return
        client.sendFrame(commandsCatalogFrame(0))
    }

    fun sync(cursor: Long) {
        client.sendFrame(syncFrame(0, cursor))
    }

    /**
     * Request up to 200 history entries for a lane, unless it is already marked
     * loaded this session. A [threadId] scopes the request to that thread.
     */
    fun loadHistory(chatId: String, threadId: String? = null) {
        val lane = chat.laneKey(chatId, threadId)
        // This method only reads historyLoaded and never adds to it, so each call made before the
        // lane is recorded sends another history frame.
        if (lane in historyLoaded) return
        chat.historyRequested(lane)
        client.sendFrame(historyFrame(0, chatId, threadId, limit = 200))
    }

    // ---------------- Chat send + resilience ----------------

    /** Send a message to the open lane, with optional queued attachments → one Send. */
    fun send(text: String, attachments: List<PendingAttachment> = emptyList()) {
        val content = text.trim()
        val refs = attachments.mapNotNull { it.mediaRef }
        if (content.isEmpty() && refs.isEmpty()) return
        val lane = chat.currentLane.value
        val (chatId, threadId) = chat.parseLane(lane)
        // Stage a pending row so a failed send can be retried.
        val media = attachments.map {
            // An attachment without a mediaRef is staged under its filename, but only attachments
            // with a mediaRef go into refs for the send.
            MediaItem(it.mediaRef ?: it.filename, it.kind, it.mime, it.size, it.filename, it.path)
        }
        val id = chat.addPending(content, lane, media)
        client.sendMessage(chatId, content, threadId, refs, wantsAutoThread(content, threadId, chatId)) { status ->
            onSendResult(id, status)
        }
        // Clears every composer chip, not only the ones passed in, including any still uploading.
        _attachments.value = emptyList() // clear the composer chips
    }

    /** Map a send result status into pending-row state.
     *
     *  2xx → unchanged. 0 (no connection) → recorded in [networkFailed] and
     *  reconciled later instead of failing now. Any other status → `failMessage`. */
    private fun onSendResult(messageId: String, status: Int) {
        // Example: 201 leaves the row pending, 0 queues it for reconcileFailedSends, and 401 or
        // 500 mark it failed at once.
        if (status in 200..299) return
        if (status == 0) {
            networkFailed += messageId
        } else {
            chat.failMessage(messageId)
        }
    }

    /** Ask the gateway to auto-thread a new, non-command message sent to the default
     *  channel's main lane while threads are enabled. */
    private fun wantsAutoThread(text: String, threadId: String?, chatId: String): Boolean {
        // Attachment-only sends (empty text) and slash commands never auto-thread. A chatId
        // missing from the channel store counts as not default.
        if (!_threadsEnabled.value || threadId != null || text.isEmpty() || text.startsWith("/")) return false
        return channels.byId(chatId)?.isDefault == true
    }

    /** The refs [m] was sent with: attachments staged under their filename had no mediaRef, so
     *  send left them out. */
    private fun sentRefs(m: MessageItem) = m.media.filter { it.mediaId != it.filename }.map { it.mediaId }

    /** Tap "Not delivered": re-arm the message to pending (no duplicate row) and
     *  re-send to its lane. */
    fun retrySend(messageId: String) {
        val lane = chat.currentLane.value
        val (chatId, threadId) = chat.parseLane(lane)
        // Looked up only in the open lane; an id not found there, or a message not in the Failed
        // state, is ignored.
        val msg = chat.lanes.value[lane]?.firstOrNull { it.id == messageId } as? MessageItem
            ?: return
        if (msg.status != MsgStatus.Failed) return
        chat.rearmForRetry(lane, messageId) // reset in place in the transcript
        val refs = sentRefs(msg)
        client.sendMessage(chatId, msg.text, threadId, refs, wantsAutoThread(msg.text, threadId, chatId)) { status ->
            onSendResult(messageId, status)
        }
    }

    /** Re-send one lane's user messages whose send failed for want of a connection. */
    internal fun reconcileFailedSends(lane: String) {
        val lanePending = chat.lanes.value[lane] ?: return
        for (m in lanePending) {
            if (m !is MessageItem || m.role != ROLE_USER || m.id !in networkFailed) continue
            if (m.status != MsgStatus.Pending && m.status != MsgStatus.Failed) continue
            // The id is removed before the resend, so a second reconcile pass cannot send it
            // twice; if the resend again returns 0, onSendResult adds it back.
            networkFailed.remove(m.id)
            chat.rearmForRetry(lane, m.id)
            val (chatId, threadId) = chat.parseLane(lane)
            val refs = sentRefs(m)
            client.sendMessage(chatId, m.text, threadId, refs, wantsAutoThread(m.text, threadId, chatId)) { status ->
                onSendResult(m.id, status)
            }
        }
    }

    /** Reconcile network-failed sends in every lane. */
    internal fun reconcileAllFailedSends() {
        // Skips walking every lane when nothing is waiting.
        if (networkFailed.isEmpty()) return
        for (lane in chat.lanes.value.keys) reconcileFailedSends(lane)
    }

    // ---------------- Delete / attachments ----------------

    /**
     * Delete message(s) — optimistic local removal + a [message_delete] frame.
     */
    fun deleteMessages(messageIds: List<String>) {
        if (messageIds.isEmpty()) return
        val lane = chat.currentLane.value
        val (chatId, threadId) = chat.parseLane(lane)
        chat.removeMessages(messageIds.toSet())
        client.sendFrame(messageDeleteFrame(0, chatId, messageIds, threadId))
    }

    /**
     * Queue a picked file as a composer attachment and upload it in the background.
     */
    fun attachFile(picked: PickedFile) {
        val kind = kindFromMime(picked.mime)
        val id = "att_${Random.nextLong(1_000_000_000L, 9_999_999_999L)}"
        _attachments.value = _attachments.value +
            PendingAttachment(id, picked.name, picked.mime, picked.size, kind, picked.path)
        scope.launch {
            // This ref is only what is handed to uploadMedia; the chip keeps whatever ref the
            // upload result returns.
            val mediaRef = "up_${Random.nextLong(1_000_000_000L, 9_999_999_999L)}"
            val result = client.uploadMedia(picked.path, picked.mime, kind, picked.name, mediaRef)
            _attachments.value = _attachments.value.map {
                // Matching on id and uploading means a chip removed while its upload ran is simply
                // not found, and a chip that already resolved is never overwritten.
                if (it.id == id && it.uploading) {
                    result.fold(
                        onSuccess = { ref -> it.copy(uploading = false, mediaRef = ref) },
                        onFailure = { e -> it.copy(uploading = false, error = e.message) },
                    )
                } else {
                    it
                }
            }
        }
    }

    fun removeAttachment(filename: String) {
        // Removes every chip with that filename, whatever its upload state.
        _attachments.value = _attachments.value.filterNot { it.filename == filename }
    }

    /** Message ids whose send failed purely for want of a connection. */
    private val networkFailed = Collections.synchronizedSet(mutableSetOf<String>())

    // ---------------- Inbound pulls ----------------

    /**
     * Pull an agent-sent `media_offer` in the background so the event stream keeps
     * being handled while bytes are in flight.
     */
    internal fun pullMedia(offer: MediaOfferPayload) {
        scope.launch { pullMediaOffer(offer) }
    }

    // ---------------- Connection lifecycle ----------------

    /** Pair with a gateway: probe with a test hello, then persist the pairing and restart. */
    suspend fun connect(url: String, token: String): Result<Unit> {
        val probe = client.testHello(url, token)
        // A failed probe returns before savePairing, so the existing pairing and connection stay
        // as they were.
        if (probe.isFailure) return probe
        store.savePairing(url, token)
        // Reconnect over the new pairing.
        client.restart()
        return Result.success(Unit)
    }

    /** TOFU: persist a user-confirmed self-signed cert fingerprint pin. */
    fun confirmTlsFingerprint(fingerprint: String) {
        store.pinnedCertFingerprint = fingerprint
    }

    /** Unpair, wipe the store and the local cache, and restart the client. */
    fun forget() {
        // The cursors and loaded lanes belong to the forgotten gateway; the next one starts afresh.
        cursorSaveJob?.cancel()
        consumedCursor = 0L
        lastPushedCursor = 0L
        historyLoaded.clear()
        store.clear()
        chatDb.clearAll()
        chat.clear()
        channels.clear()
        client.restart()
    }

    /** Tear down: stop the client, cancel the controller's collectors, and write
     *  the current snapshot so a fast relaunch sees it even if the debounce window
     *  hadn't elapsed. */
    fun dispose() {
        client.stop()
        // The collectors are cancelled before the direct saves, so no new debounced write is
        // started after this snapshot.
        job.cancel()
        persistCursorNow()
        chatDb.saveLanes(chat.lanes.value)
        chatDb.saveChannels(channels.channels.value)
    }

    companion object {
        // Font-size scale bounds.
        const val FONT_SCALE_MIN = 0.8f
        const val FONT_SCALE_MAX = 1.5f

        // Debounce window for snapshot writes.
        private const val CACHE_SAVE_DEBOUNCE_MS = 750L
        private const val BANNER_NOTIFY_SUPPRESS_MS = 5_000L
        private const val MAX_BANNERS = 5

        /** ChatDb meta key for the last-open lane. */
        const val META_LAST_LANE = "last_lane"

        val RUNTIME_FIELD_KEYS = listOf("model", "context_pct", "cwd", "latency", "cost")
        val RUNTIME_FIELDS_DEFAULT = listOf("model", "context_pct", "cwd")

        /** Parse the stored comma-separated footer fields, keeping known keys;
         *  falls back to the defaults when none remain. */
        fun parseRuntimeFields(raw: String): List<String> {
            // Example: " cost, bogus,model" gives ["cost", "model"]. Unknown keys are dropped,
            // order follows the stored string, and duplicates are kept.
            val parsed = raw.split(",").map { it.trim() }.filter { it in RUNTIME_FIELD_KEYS }
            return parsed.ifEmpty { RUNTIME_FIELDS_DEFAULT }
        }
    }
}

internal const val GATEWAY_RESTARTING_MSG = "⚠️ Gateway restarting — Your current task will be interrupted. Send any message after restart and I'll try to resume where you left off."
/**
 * The announcement the status collector posts when the gateway reconnects after an announced
 * restart.
 */
internal const val GATEWAY_ONLINE_MSG = "♻️ Gateway online — Hermes is back and ready."

/** Convert a gateway [HistoryMessage] wire object to a [MessageItem] stored model.
 *  Handles media mapping. */
internal fun HistoryMessage.toMessageItem(): MessageItem = MessageItem(
    id = messageId,
    role = role,
    text = text,
    ts = ts ?: 0,
    reasoning = reasoning,
    model = model,
    tokens = tokens,
    runtime = runtime,
    media = media.orEmpty().map { MediaItem(mediaId = it.mediaId, kind = it.kind, mime = it.mime, size = it.size, filename = it.filename) },
)

/**
 * Media pull helper for IrisController.
 * Uses an extension function on IrisController so it can access internal fields.
 */
internal suspend fun IrisController.pullMediaOffer(offer: MediaOfferPayload) {
    if (!isValidMediaId(offer.mediaId)) {
        // The log keeps at most 40 characters of the rejected id.
        IrisLog.w("rejecting media offer with invalid id: ${offer.mediaId.take(40)}")
        return
    }
    // Already cached? Just attach the path.
    mediaCache.path(offer.mediaId, offer.mime)?.let {
        chat.setMediaLocalPath(offer.mediaId, it)
        return
    }
    val writer = mediaCache.openWriter(offer.mediaId, offer.mime)
    val result = try {
        client.pullMedia(offer.mediaId) { chunk -> writer.write(chunk) }
    } catch (e: Exception) {
        // Cancelled or failed by a throw: the file is closed and the partial file discarded too.
        writer.close()
        mediaCache.remove(offer.mediaId, offer.mime)
        throw e
    }
    // The writer is closed before the result is checked, so both attaching the path and discarding
    // a partial file act on a closed file.
    writer.close()
    result.fold(
        onSuccess = { chat.setMediaLocalPath(offer.mediaId, writer.path) },
        onFailure = {
            mediaCache.remove(offer.mediaId, offer.mime) // partial, discard
        },
    )
}

/**
 * Waits 2000 ms (2 s) first; if cancelled during the wait, no reconciliation runs.
 */
internal suspend fun IrisController.reconcileAfterDelay() { delay(2000); reconcileAllFailedSends() }
