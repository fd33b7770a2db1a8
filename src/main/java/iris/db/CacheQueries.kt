/*
 * Runs the SQL for a local cache of chat messages, tools, channels and key/value meta entries
 * through a SqlDriver. Each read returns a SQLDelight Query that is registered as a listener on
 * its table. Each write runs one statement and then calls notifyQueries with that table's name, so
 * live queries on the same table run again. Every write is an INSERT OR REPLACE on the table's
 * primary key or a DELETE of all rows, so calling one twice with the same values is harmless.
 */
package iris.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlin.Any
import kotlin.Long
import kotlin.String

/**
 * Each method is a single statement; several writes are grouped only when the caller wraps them in
 * a transaction from TransacterImpl.
 */
public class CacheQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows come back in insertion order, which is the order saveLanes wrote them.
   */
  public fun <T : Any> allMessages(mapper: (
    lane: String,
    id: String,
    ts: Long,
    payload: String,
  ) -> T): Query<T> = Query(-1_386_716_413, arrayOf("message"), driver, "Cache.sq", "allMessages",
      "SELECT lane, id, ts, payload FROM message ORDER BY rowid") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!
    )
  }

  /**
   * Convenience form that maps each row straight into a Message.
   */
  public fun allMessages(): Query<Message> = allMessages { lane, id, ts, payload ->
    Message(
      lane,
      id,
      ts,
      payload
    )
  }

  /**
   * Sorted by seq within each lane rather than by insertion, so tools replay in their stored
   * sequence. The id column is part of the key but is not returned.
   */
  public fun <T : Any> allTools(mapper: (
    lane: String,
    seq: Long,
    payload: String,
  ) -> T): Query<T> = Query(1_796_203_337, arrayOf("tool"), driver, "Cache.sq", "allTools",
      "SELECT lane, seq, payload FROM tool ORDER BY lane, seq") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!
    )
  }

  public fun allTools(): Query<AllTools> = allTools { lane, seq, payload ->
    AllTools(
      lane,
      seq,
      payload
    )
  }

  public fun <T : Any> allChannels(mapper: (chat_id: String, payload: String) -> T): Query<T> =
      Query(-552_380_113, arrayOf("channel"), driver, "Cache.sq", "allChannels",
      "SELECT chat_id, payload FROM channel ORDER BY rowid") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun allChannels(): Query<Channel> = allChannels { chat_id, payload ->
    Channel(
      chat_id,
      payload
    )
  }

  /**
   * Yields no row when the key is absent. Its listener fires on any write to meta, not only on
   * writes to this key.
   */
  public fun metaGet(key: String): Query<String> = MetaGetQuery(key) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * The row is keyed by (lane, id). SQLite's REPLACE deletes the conflicting row and inserts a new
   * one, so an upserted message takes a new rowid and moves to the end of allMessages' order.
   */
  public fun upsertMessage(
    lane: String,
    id: String,
    ts: Long,
    payload: String,
  ) {
    driver.execute(-1_039_671_265,
        "INSERT OR REPLACE INTO message(lane, id, ts, payload) VALUES (?, ?, ?, ?)", 4) {
          bindString(0, lane)
          bindString(1, id)
          bindLong(2, ts)
          bindString(3, payload)
        }
    // Re-runs every live query registered on message, including allMessages.
    notifyQueries(-1_039_671_265) { emit ->
      emit("message")
    }
  }

  public fun upsertTool(
    lane: String,
    id: String,
    seq: Long,
    payload: String,
  ) {
    driver.execute(1_143_410_775,
        "INSERT OR REPLACE INTO tool(lane, id, seq, payload) VALUES (?, ?, ?, ?)", 4) {
          bindString(0, lane)
          bindString(1, id)
          bindLong(2, seq)
          bindString(3, payload)
        }
    notifyQueries(1_143_410_775) { emit ->
      emit("tool")
    }
  }

  /**
   * The row is keyed by chat_id, so a second upsert for the same chat overwrites its payload.
   */
  public fun upsertChannel(chat_id: String, payload: String) {
    driver.execute(-1_985_030_214,
        "INSERT OR REPLACE INTO channel(chat_id, payload) VALUES (?, ?)", 2) {
          bindString(0, chat_id)
          bindString(1, payload)
        }
    notifyQueries(-1_985_030_214) { emit ->
      emit("channel")
    }
  }

  public fun metaPut(key: String, value_: String) {
    driver.execute(1_464_120_466, "INSERT OR REPLACE INTO meta(key, value) VALUES (?, ?)", 2) {
          bindString(0, key)
          bindString(1, value_)
        }
    notifyQueries(1_464_120_466) { emit ->
      emit("meta")
    }
  }

  /**
   * Empties the table but keeps it, so later upserts need no schema step.
   */
  public fun clearMessages() {
    driver.execute(-474_455_386, "DELETE FROM message", 0)
    notifyQueries(-474_455_386) { emit ->
      emit("message")
    }
  }

  public fun clearTools() {
    driver.execute(-1_315_760_600, "DELETE FROM tool", 0)
    notifyQueries(-1_315_760_600) { emit ->
      emit("tool")
    }
  }

  public fun clearChannels() {
    driver.execute(1_020_877_419, "DELETE FROM channel", 0)
    notifyQueries(1_020_877_419) { emit ->
      emit("channel")
    }
  }

  public fun clearMeta() {
    driver.execute(-1_315_843_221, "DELETE FROM meta", 0)
    notifyQueries(-1_315_843_221) { emit ->
      emit("meta")
    }
  }

  /**
   * A class of its own because the key must be rebound on each run; listeners attach to the whole
   * meta table.
   */
  private inner class MetaGetQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("meta", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("meta", listener = listener)
    }

    /**
     * Runs again whenever a listener on meta is told to re-query, so a metaPut is seen by live
     * readers.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_876_125_208, "SELECT value FROM meta WHERE key = ?", mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "Cache.sq:metaGet"
  }
}
