package iris.state

import iris.data.MediaItem
import iris.data.MessageItem
import iris.protocol.HistoryMessage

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
