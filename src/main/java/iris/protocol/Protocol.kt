package iris.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Protocol version this client implements. */
const val PROTOCOL_VERSION = 1

// Frame types.
const val TYPE_HELLO_ACK = "hello.ack"
/**
 * These strings are matched exactly against a frame's type field, so changing one changes the wire
 * format for both sending and receiving.
 */
const val TYPE_MESSAGE = "message"
const val TYPE_MESSAGE_SEND = "message.send"
const val TYPE_ERROR = "error"
const val TYPE_TYPING = "typing"
const val TYPE_MESSAGE_START = "message.start"
const val TYPE_MESSAGE_UPDATE = "message.update"
const val TYPE_MESSAGE_STOP = "message.stop"
const val TYPE_MESSAGE_DELETE = "message.delete"
const val TYPE_MESSAGE_DELETED = "message.deleted"
const val TYPE_TOOL_START = "tool.start"
const val TYPE_TOOL_PROGRESS = "tool.progress"
const val TYPE_TOOL_END = "tool.end"
const val TYPE_TODO_UPDATE = "todo.update"
const val TYPE_COMMENTARY = "commentary"
const val TYPE_MEDIA_UPLOAD_ACK = "media.upload.ack"
const val TYPE_MEDIA_OFFER = "media.offer"
const val TYPE_NOTIFICATION = "notification"

// Media kinds.
const val KIND_IMAGE = "image"
const val KIND_AUDIO = "audio"
const val KIND_VIDEO = "video"
const val KIND_DOCUMENT = "document"

// Message roles.
const val ROLE_USER = "user"
const val ROLE_ASSISTANT = "assistant"

// Todo item states.
const val TODO_PENDING = "pending"
const val TODO_IN_PROGRESS = "in_progress"
const val TODO_COMPLETED = "completed"
const val TODO_CANCELLED = "cancelled"

// Channel operations.
const val TYPE_CHANNEL_CREATE = "channel.create"
const val TYPE_CHANNEL_RENAME = "channel.rename"
const val TYPE_CHANNEL_SET_DEFAULT = "channel.set_default"
const val TYPE_CHANNEL_FAVORITE = "channel.favorite"
const val TYPE_CHANNEL_ICON = "channel.icon"
const val TYPE_CHANNEL_SET_AUTOMATION = "channel.set_automation"
const val TYPE_CHANNEL_DELETE = "channel.delete"
const val TYPE_CHANNEL_CREATED = "channel.created"
const val TYPE_CHANNEL_RENAMED = "channel.renamed"
const val TYPE_CHANNEL_DELETED = "channel.deleted"
const val TYPE_CHANNEL_LIST = "channel.list"

// Search.
const val TYPE_SEARCH = "search"
const val TYPE_SEARCH_RESULTS = "search.results"

// Slash-command catalog and the picker round-trip.
const val TYPE_COMMANDS_CATALOG = "commands.catalog"
const val TYPE_PICKER_CHOICE = "picker.choice"
const val TYPE_PICKER_SELECT = "picker.select"

// Sync and history paging.
const val TYPE_SYNC = "sync"
const val TYPE_SYNC_DONE = "sync.done"
const val TYPE_HISTORY = "history"

// Read receipt for an inbound message.
const val TYPE_READ_RECEIPT = "read.receipt"

// Push registration and connection status.
const val TYPE_FCM_REGISTER = "fcm.register"
const val TYPE_STATUS = "status"

/** Notification kinds; all three are treated as high-priority. */
const val NOTIF_APPROVAL = "approval"
const val NOTIF_CLARIFY = "clarify"
const val NOTIF_CRON = "cron"
/**
 * Checking a kind against this set is an exact, case-sensitive string match, so "Cron" or any kind
 * outside these three is not high priority by this set.
 */
val HIGH_PRIORITY_NOTIF_KINDS = setOf(NOTIF_APPROVAL, NOTIF_CLARIFY, NOTIF_CRON)

/**
 * autoThread is carried in the payload's autoThread field. The thread, if any, goes in the
 * frame's own threadId, not in the payload.
 */
fun messageSendFrame(
    id: Int,
    chatId: String,
    text: String,
    threadId: String? = null,
    mediaRefs: List<String> = emptyList(),
    autoThread: Boolean = false,
): Frame = Frame(
    id = id,
    type = TYPE_MESSAGE_SEND,
    chatId = chatId,
    threadId = threadId,
    payload = IrisJson.instance.encodeToJsonElement(MessageSendPayload.serializer(), MessageSendPayload(text, mediaRefs = mediaRefs, autoThread = autoThread)),
)

/**
 * The parent goes inside the payload rather than into the frame's chatId, since the channel being
 * created has no id yet; kind defaults to "channel" when the caller gives none.
 */
fun channelCreateFrame(id: Int, name: String, kind: String = "channel", parentChatId: String? = null): Frame = Frame(
    id = id,
    type = TYPE_CHANNEL_CREATE,
    payload = IrisJson.instance.encodeToJsonElement(ChannelCreatePayload.serializer(), ChannelCreatePayload(name, kind, parentChatId)),
)

/**
 * The target channel rides on the frame's chatId, while only the new name goes in the payload.
 */
fun channelRenameFrame(id: Int, chatId: String, name: String): Frame = Frame(
    id = id,
    type = TYPE_CHANNEL_RENAME,
    chatId = chatId,
    payload = IrisJson.instance.encodeToJsonElement(ChannelRenamePayload.serializer(), ChannelRenamePayload(name)),
)

/**
 * There is no payload here; the frame's chatId alone names the channel to make the default.
 */
fun channelSetDefaultFrame(id: Int, chatId: String): Frame = Frame(
    id = id,
    type = TYPE_CHANNEL_SET_DEFAULT,
    chatId = chatId,
)

/**
 * A single boolean sets favorite on or off, so the caller states the wanted end state rather than
 * asking for a toggle.
 */
fun channelFavoriteFrame(id: Int, chatId: String, on: Boolean): Frame = Frame(
    id = id,
    type = TYPE_CHANNEL_FAVORITE,
    chatId = chatId,
    payload = IrisJson.instance.encodeToJsonElement(ChannelFavoritePayload.serializer(), ChannelFavoritePayload(on)),
)

/**
 * As with favorites, on carries the wanted automation state for the channel in chatId.
 */
fun channelSetAutomationFrame(id: Int, chatId: String, on: Boolean): Frame = Frame(
    id = id,
    type = TYPE_CHANNEL_SET_AUTOMATION,
    chatId = chatId,
    payload = IrisJson.instance.encodeToJsonElement(ChannelSetAutomationPayload.serializer(), ChannelSetAutomationPayload(on)),
)

/**
 * Icon and color are passed through as given, nulls included, so one frame can set either one or
 * both.
 */
fun channelIconFrame(id: Int, chatId: String, icon: String?, color: String?): Frame = Frame(
    id = id,
    type = TYPE_CHANNEL_ICON,
    chatId = chatId,
    payload = IrisJson.instance.encodeToJsonElement(ChannelIconPayload.serializer(), ChannelIconPayload(icon, color)),
)

/**
 * Like set-default, this frame carries no payload and relies only on chatId.
 */
fun channelDeleteFrame(id: Int, chatId: String): Frame = Frame(
    id = id,
    type = TYPE_CHANNEL_DELETE,
    chatId = chatId,
)

/**
 * This request has no chat scope and no payload, only the id and the type.
 */
fun channelListFrame(id: Int): Frame = Frame(
    id = id,
    type = TYPE_CHANNEL_LIST,
)

/**
 * A search query within [scope], optionally limited to [chatId] and [threadId].
 */
fun searchFrame(id: Int, query: String, scope: String, chatId: String? = null, threadId: String? = null): Frame = Frame(
    id = id,
    type = TYPE_SEARCH,
    chatId = chatId,
    threadId = threadId,
    payload = IrisJson.instance.encodeToJsonElement(
        SearchPayload.serializer(),
        SearchPayload(query = query, scope = scope, chatId = chatId, threadId = threadId),
    ),
)

/**
 * This asks for the slash-command catalog, with nothing in the frame beyond the id and the type.
 */
fun commandsCatalogFrame(id: Int): Frame = Frame(
    id = id,
    type = TYPE_COMMANDS_CATALOG,
)

/**
 * Answer a server-pushed picker (`picker.choice`) identified by [pickerId] with the chosen [value].
 */
fun pickerSelectFrame(id: Int, pickerId: String, value: String): Frame = Frame(
    id = id,
    type = TYPE_PICKER_SELECT,
    payload = buildJsonObject {
        // The keys are built by hand in snake_case, because this payload has no serializable
        // class.
        put("picker_id", pickerId)
        put("value", value)
    },
)

/** Replay events since [cursor]. */
fun syncFrame(id: Int, cursor: Long): Frame = Frame(
    id = id,
    type = TYPE_SYNC,
    payload = IrisJson.instance.encodeToJsonElement(SyncPayload.serializer(), SyncPayload(cursor)),
)

/**
 * Page older messages for [chatId] (optionally scoped to [threadId]). [beforeMessageId], when
 * set, pages before that message; [limit] caps the page size.
 */
fun historyFrame(
    id: Int,
    chatId: String,
    threadId: String? = null,
    beforeMessageId: String? = null,
    limit: Int = 50,
): Frame = Frame(
    id = id,
    type = TYPE_HISTORY,
    chatId = chatId,
    threadId = threadId,
    payload = buildJsonObject {
        // When beforeMessageId is null the key is left out entirely rather than sent as JSON null.
        if (beforeMessageId != null) put("before_message_id", beforeMessageId)
        // The limit is always sent and is not range-checked, so 0 or a negative value goes out
        // unchanged; the default sends 50.
        put("limit", limit)
    },
)

/** Delete [messageIds] from [chatId]'s history. */
fun messageDeleteFrame(
    id: Int,
    chatId: String,
    messageIds: List<String>,
    threadId: String? = null,
): Frame = Frame(
    id = id,
    type = TYPE_MESSAGE_DELETE,
    chatId = chatId,
    threadId = threadId,
    payload = buildJsonObject {
        // Each id becomes a JSON string in the same order as given; an empty list sends
        // "message_ids": [].
        put("message_ids", JsonArray(messageIds.map { JsonPrimitive(it) }))
    },
)

/**
 * Register this device's push token ([fcmToken]) and/or its ntfy topic ([ntfyTopic]).
 */
fun fcmRegisterFrame(fcmToken: String? = null, ntfyTopic: String? = null): Frame = Frame(
    type = TYPE_FCM_REGISTER,
    payload = IrisJson.instance.encodeToJsonElement(
        FcmRegisterPayload.serializer(),
        FcmRegisterPayload(fcmToken = fcmToken, ntfyTopic = ntfyTopic),
    ),
)
