package iris.state

import iris.platform.isAppForeground
import iris.platform.postSystemNotification
import iris.protocol.ChannelDeletedPayload
import iris.protocol.ChannelInfo
import iris.protocol.CommandsCatalogPayload
import iris.protocol.Frame
import iris.protocol.HIGH_PRIORITY_NOTIF_KINDS
import iris.protocol.HistoryPayload
import iris.protocol.IrisJson
import iris.protocol.MediaOfferPayload
import iris.protocol.MessageDeletedPayload
import iris.protocol.MessagePayload
import iris.protocol.MessageStopPayload
import iris.protocol.NotificationPayload
import iris.protocol.ReadReceiptPayload
import iris.protocol.SearchResultsPayload
import iris.protocol.StatusPayload
import iris.protocol.SyncDonePayload
import iris.protocol.TypingPayload
import iris.protocol.ROLE_ASSISTANT
import iris.protocol.TYPE_CHANNEL_CREATED
import iris.protocol.TYPE_CHANNEL_DELETED
import iris.protocol.TYPE_CHANNEL_LIST
import iris.protocol.TYPE_CHANNEL_RENAMED
import iris.protocol.TYPE_COMMANDS_CATALOG
import iris.protocol.TYPE_COMMENTARY
import iris.protocol.TYPE_ERROR
import iris.protocol.TYPE_HISTORY
import iris.protocol.TYPE_MEDIA_OFFER
import iris.protocol.TYPE_MESSAGE
import iris.protocol.TYPE_MESSAGE_DELETED
import iris.protocol.TYPE_MESSAGE_START
import iris.protocol.TYPE_MESSAGE_STOP
import iris.protocol.TYPE_MESSAGE_UPDATE
import iris.protocol.TYPE_NOTIFICATION
import iris.protocol.TYPE_PICKER_CHOICE
import iris.protocol.TYPE_READ_RECEIPT
import iris.protocol.TYPE_SEARCH_RESULTS
import iris.protocol.TYPE_STATUS
import iris.protocol.TYPE_SYNC_DONE
import iris.protocol.TYPE_TODO_UPDATE
import iris.protocol.TYPE_TOOL_END
import iris.protocol.TYPE_TOOL_PROGRESS
import iris.protocol.TYPE_TOOL_START
import iris.protocol.TYPE_TYPING
import iris.util.IrisLog
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.decodeFromString

// Decodes the frame's payload, or null when it doesn't parse as T.
private inline fun <reified T> Frame.decodePayload(): T? =
    try {
        // The payload is serialized back to a string and then decoded as T.
        IrisJson.instance.decodeFromString<T>(payload.toString())
    } catch (e: Exception) {
        // Any decoding failure becomes null. Most branches then skip the frame silently; only
        // history logs it.
        null
    }

/**
 * Applies each incoming frame to the controller's state. Unqualified names below resolve against
 * the controller through with.
 */
internal class FrameCollector(private val controller: IrisController) : FlowCollector<Frame> {
    override suspend fun emit(frame: Frame) {
        try {
        with(controller) {
        // Persist any cursor advance and dispatch every frame; `alreadyConsumed` marks frames at or
        // below the consumed cursor so their non-idempotent local notifications are skipped.
        val cursor = frame.cursor
        // This must be computed before consumedCursor advances below. Otherwise every frame that
        // carries a cursor would compare equal to the new value and count as already consumed.
        // Example: with consumedCursor at 40, a frame at 41 is fresh, and one at 40 or 38 is not.
        val alreadyConsumed = cursor != null && cursor <= consumedCursor
        if (cursor != null && cursor > consumedCursor) {
            consumedCursor = cursor
            persistCursorDebounced()
        }
        when (frame.type) {
                // History page: load its messages into the lane's reducer.
                TYPE_HISTORY -> {
                    val p = frame.decodePayload<HistoryPayload>()
                    if (p == null) {
                        IrisLog.e("history page failed to deserialize (chat=${frame.chatId} thread=${frame.threadId})")
                        // This return leaves emit itself, because with is inline. The cursor has
                        // already been advanced above, so only the history handling is skipped.
                        return
                    }
                    // A history frame without a chatId is dropped after decoding, with no log.
                    val chatId = frame.chatId ?: return
                    val lane = chat.laneKey(chatId, frame.threadId)
                    IrisLog.d("history loaded: lane=$lane messages=${p.messages.size}")
                    chat.loadHistory(lane, p.messages.map { it.toMessageItem() })
                    historyLoaded.add(lane)
                    reconcileFailedSends(lane)
                }
                // A new channel arrived: register it, and if it's an auto-created thread of the
                // open chat, switch into it.
                TYPE_CHANNEL_CREATED -> {
                    channels.onFrame(frame)
                    val ch = frame.decodePayload<ChannelInfo>()
                    if (ch != null && ch.kind == "thread" && ch.auto && ch.parentChatId != null) {
                        val (curChat, curThread) = chat.parseLane(chat.currentLane.value)
                        // The switch happens only when the user is on the parent chat's root lane.
                        // If a thread of that chat is already open, or another chat is open, the
                        // lane is left alone.
                        if (curThread == null && curChat == ch.parentChatId) {
                            val lane = chat.laneKey(ch.parentChatId, ch.chatId)
                            chat.setLane(lane)
                            // The lane is marked loaded without any history frame for it.
                            historyLoaded.add(lane)
                        }
                    }
                }
                TYPE_TOOL_START, TYPE_TOOL_END, TYPE_TOOL_PROGRESS -> {
                        // Only the pushed (cursor-less) copy of a tool frame is applied; the
                        // durable cursor copy is skipped.
                        if (frame.cursor == null) chat.onFrame(frame)
                    }
                TYPE_MESSAGE_UPDATE, TYPE_COMMENTARY, TYPE_MESSAGE_START, TYPE_PICKER_CHOICE -> chat.onFrame(frame)
                TYPE_MEDIA_OFFER -> {
                    chat.onFrame(frame)
                    // The frame goes to the chat reducer before its media is pulled.
                    frame.decodePayload<MediaOfferPayload>()?.let { pullMedia(it) }
                }
                TYPE_READ_RECEIPT -> {
                    frame.decodePayload<ReadReceiptPayload>()
                        ?.let { chat.markRead(it.messageId) }
                }
                // ── settings / gateway / commands ──
                TYPE_STATUS -> {
                    frame.decodePayload<StatusPayload>()?.let { st ->
                        if (st.state == "restarting") { restartAnnounced = true; chat.addSystemMessage(homeChannel.value, GATEWAY_RESTARTING_MSG) }
                        else _gatewayStatus.value = st.state
                    }
                }
                // ── working indicator ──
                TYPE_TYPING -> frame.decodePayload<TypingPayload>()?.let { _typing.value = it.on }
                TYPE_TODO_UPDATE -> chat.onFrame(frame)
                TYPE_ERROR -> chat.failPending()
                TYPE_CHANNEL_LIST, TYPE_CHANNEL_RENAMED, TYPE_CHANNEL_DELETED -> {
                    channels.onFrame(frame)
                    // If the open lane's thread or chat was deleted, fall back to the parent chat
                    // (thread deleted) or the default channel (whole chat deleted).
                    if (frame.type == TYPE_CHANNEL_DELETED) {
                        frame.decodePayload<ChannelDeletedPayload>()?.let { del ->
                            val (curChat, curThread) = chat.parseLane(chat.currentLane.value)
                            when {
                                // The thread case is tested first, so deleting the open thread
                                // returns to its chat rather than to the default channel.
                                curThread == del.chatId -> openChannel(curChat)               // that thread
                                curChat == del.chatId -> channels.defaultChannel()?.let { openChannel(it.chatId) }  // parent chat gone
                            }
                        }
                    }
                }
                // Connect sync finished: advance the consumed and persisted cursors.
                TYPE_SYNC_DONE -> {
                    frame.decodePayload<SyncDonePayload>()?.let {
                        // maxOf keeps both cursors from moving backwards. Example: with
                        // consumedCursor at 40, a sync.done at 35 leaves it at 40, while one at 52
                        // raises it to 52. The store is written right away here rather than
                        // through the debounced persist.
                        consumedCursor = maxOf(consumedCursor, it.cursor)
                        store.syncCursor = maxOf(store.syncCursor, it.cursor)
                    }
                }
                TYPE_COMMANDS_CATALOG -> {
                    frame.decodePayload<CommandsCatalogPayload>()?.let { _slashCommands.value = it.commands }
                }
                // Notification → in-app banner.
                TYPE_NOTIFICATION -> {
                    frame.decodePayload<NotificationPayload>()?.let {
                        // Show (and stamp) only cursor-fresh notifications, not ones the
                        // connect-sync replay re-delivers.
                        if (!alreadyConsumed) {
                            pushBanner(it.kind, it.title, it.body, it.chatId, it.threadId)
                            // Stamp high-priority kinds per lane.
                            if (it.kind in HIGH_PRIORITY_NOTIF_KINDS) {
                                // A high-priority notification without a chatId is bannered but
                                // not stamped.
                                it.chatId?.let { c -> lastHighPriorityBannerAt[chat.laneKey(c, it.threadId)] = TimeSource.Monotonic.markNow() }
                            }
                            // System notification while the app is backgrounded.
                            if (!isAppForeground() && !isPushedReplay(frame)) postSystemNotification(it.chatId, null, it.title, it.body, it.threadId)
                        }
                    }
                }
                // Deletion live-update: remove the deleted messages from the chat.
                TYPE_MESSAGE_DELETED -> {
                    // The ids become a set so each message is matched once, whatever the
                    // duplicates in the payload.
                    frame.decodePayload<MessageDeletedPayload>()?.let { del -> chat.removeMessages(del.messageIds.toSet()) }
                }
                // A search result page: surface its hits and clear the spinner.
                TYPE_SEARCH_RESULTS -> {
                    frame.decodePayload<SearchResultsPayload>()?.let { _searchResults.value = it.hits }
                    // This is cleared even when the payload fails to decode, so a malformed result
                    // page still stops the spinner.
                    _searching.value = false
                }
                TYPE_MESSAGE -> {
                    chat.onFrame(frame)
                    frame.decodePayload<MessagePayload>()?.let {
                        // Only assistant messages count; outgoing user messages echo back as well.
                        if (it.role == ROLE_ASSISTANT) {
                            frame.chatId?.let { a -> noteIncomingAssistantMessage(chat.laneKey(a, frame.threadId), it.messageId) }
                                                    // Fire system notification for durable completion; pushed replay already showed it.
                        if (!alreadyConsumed && !isPushedReplay(frame)) notifyMessageIfBackgrounded(frame.chatId, frame.threadId, it.text)
                        }
                    }
                }
                TYPE_MESSAGE_STOP -> {
                    chat.onFrame(frame)
                    frame.decodePayload<MessageStopPayload>()?.let {
                        frame.chatId?.let { a ->
                            noteIncomingAssistantMessage(chat.laneKey(a, frame.threadId), it.messageId)
                        }
                        // Fire system notification for durable completion; pushed replay already showed it.
                        if (!alreadyConsumed && !isPushedReplay(frame)) notifyMessageIfBackgrounded(frame.chatId, frame.threadId, it.finalText)
                    }
                }
            }
        }
        } catch (e: Exception) {
            // a malformed frame must not kill the collector — log and keep streaming
            IrisLog.e("frame handler failed for ${frame.type}: $e")
        }
    }
}
