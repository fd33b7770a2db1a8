package iris.data

import app.cash.sqldelight.db.SqlDriver
import iris.db.IrisDatabase
import iris.protocol.ChannelInfo
import iris.protocol.IrisJson
import kotlinx.serialization.json.Json

/**
 * Durable chat cache backed by SQLDelight. Every write goes to SQLite.
 * All access is serialized on one lock.
 */
class ChatDb(driver: SqlDriver) {
    private val db = IrisDatabase(driver)
    private val json = IrisJson.instance
    private val lock = Any()

    /** Reconstruct timeline lanes: messages as stored, tools re-attached after their anchor. */
    fun loadLanes(): Map<String, List<ChatItem>> = synchronized(lock) {
        val messages = mutableMapOf<String, MutableList<ChatItem>>()
        for (row in db.cacheQueries.allMessages().executeAsList()) {
            // Rows that fail to decode are skipped, not fatal.
            val item = decodeMessage(row.payload) ?: continue
            messages.getOrPut(row.lane) { mutableListOf() }.add(item)
        }
        val tools = mutableMapOf<String, MutableList<ToolItem>>()
        for (row in db.cacheQueries.allTools().executeAsList()) {
            val item = decodeTool(row.payload) ?: continue
            tools.getOrPut(row.lane) { mutableListOf() }.add(item)
        }
        // Lanes that hold only tools still appear, starting from an empty message list.
        val lanes = (messages.keys + tools.keys).distinct()
        lanes.associateWith { lane ->
            (messages[lane] ?: emptyList()).toMutableList().apply { insertTools(tools[lane] ?: emptyList()) }
        }
    }

    /** Replace the whole cache with the given lanes. System messages do not persist. */
    fun saveLanes(lanes: Map<String, List<ChatItem>>) = synchronized(lock) {
        // Clearing and re-inserting run in one transaction, so a failed write leaves the old cache
        // intact.
        db.transaction {
            db.cacheQueries.clearMessages()
            db.cacheQueries.clearTools()
            for ((lane, items) in lanes) {
                // Tool sequence restarts at 0 for each lane and records each tool's order within
                // it.
                var toolSeq = 0L
                for (item in items) {
                    when (item) {
                        is MessageItem -> {
                            // This continue skips only this item, not the rest of the lane.
                            if (item.isSystem) continue
                            db.cacheQueries.upsertMessage(
                                lane, item.id, item.ts,
                                json.encodeToString(MessageItem.serializer(), item),
                            )
                        }
                        is ToolItem -> db.cacheQueries.upsertTool(
                            lane, item.id, toolSeq++,
                            json.encodeToString(ToolItem.serializer(), item),
                        )
                        // Pickers are stored alongside messages.
                        is PickerItem -> db.cacheQueries.upsertMessage(
                            lane, item.id, item.ts,
                            json.encodeToString(PickerItem.serializer(), item),
                        )
                    }
                }
            }
        }
    }

    fun loadChannels(): List<ChannelInfo> = synchronized(lock) {
        // Malformed channel rows are dropped.
        db.cacheQueries.allChannels().executeAsList().mapNotNull { row ->
            try { json.decodeFromString(ChannelInfo.serializer(), row.payload) } catch (_: Exception) { null }
        }
    }

    fun saveChannels(channels: List<ChannelInfo>) = synchronized(lock) {
        db.transaction {
            db.cacheQueries.clearChannels()
            for (c in channels) {
                db.cacheQueries.upsertChannel(c.chatId, json.encodeToString(ChannelInfo.serializer(), c))
            }
        }
    }

    /**
     * Returns null when the key is absent.
     */
    fun metaGet(key: String): String? = synchronized(lock) {
        db.cacheQueries.metaGet(key).executeAsOneOrNull()
    }

    fun metaPut(key: String, value: String): Unit = synchronized(lock) {
        db.cacheQueries.metaPut(key, value)
    }

    /** Drop the entire durable cache. */
    fun clearAll() = synchronized(lock) {
        // Unlike saveLanes, this also wipes channels and meta.
        db.transaction {
            db.cacheQueries.clearMessages()
            db.cacheQueries.clearTools()
            db.cacheQueries.clearChannels()
            db.cacheQueries.clearMeta()
        }
    }

    // Delivery state is ephemeral: a message still pending from a previous
    // run is restored as Failed. Rows that are neither messages nor pickers
    // decode to null.
    private fun decodeMessage(payload: String): ChatItem? {
        // Messages and pickers share one table, so try MessageItem first and fall back to
        // PickerItem.
        return try {
            sanitizeForRestore(json.decodeFromString(MessageItem.serializer(), payload))
        } catch (_: Exception) {
            try {
                json.decodeFromString(PickerItem.serializer(), payload)
            } catch (_: Exception) { null }
        }
    }

    private fun decodeTool(payload: String): ToolItem? = try {
        sanitizeForRestore(json.decodeFromString(ToolItem.serializer(), payload))
    } catch (_: Exception) { null }

    private fun sanitizeForRestore(item: MessageItem): MessageItem =
        item.copy(
            streaming = false,
            status = if (item.status == MsgStatus.Pending) MsgStatus.Failed else item.status,
            thinking = false,
        )

    /**
     * An unfinished tool is restored as done and not running.
     */
    private fun sanitizeForRestore(item: ToolItem): ToolItem =
        if (item.done) item else item.copy(done = true, running = false)
}

/**
 * Insert each tool after its anchor item and advance past the
 * insertion so same-anchor tools keep their persisted order.
 * Tools without a found anchor go to the end.
 */
internal fun MutableList<ChatItem>.insertTools(tools: List<ToolItem>) {
    val items = this
    val lastPos = mutableMapOf<String, Int>()
    // Example: items [m1, m2], tools t1 and t2 both anchored to m1 give [m1, t1, t2, m2].
    // t1 goes to index 1 and t2 to index 2.
    for (tool in tools) {
        val anchor = tool.anchorId
        val pos = if (anchor == null) -1
        else lastPos.getOrPut(anchor) { items.indexOfFirst { it.id == anchor } }
        if (pos >= 0) {
            items.add(pos + 1, tool)
            if (anchor != null) lastPos[anchor] = pos + 1
        } else {
            items.add(tool)
        }
    }
}
