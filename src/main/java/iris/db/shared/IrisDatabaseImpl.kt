/*
 * Builds the database object and its SQL schema at version 2. A new database gets the message
 * table and then runs the same upgrade step as an old one, so both end with the same four tables.
 * migrate walks from oldVersion to newVersion and runs any caller callbacks at their versions
 * along the way.
 */
package iris.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import iris.db.CacheQueries
import iris.db.IrisDatabase
import kotlin.Long
import kotlin.Unit
import kotlin.reflect.KClass

internal val KClass<IrisDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = IrisDatabaseImpl.Schema

internal fun KClass<IrisDatabase>.newInstance(driver: SqlDriver): IrisDatabase =
    IrisDatabaseImpl(driver)

private class IrisDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), IrisDatabase {
  // One CacheQueries shares the driver and its listeners with this transacter.
  override val cacheQueries: CacheQueries = CacheQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 2

    // Only message is created here; the other tables come from the 1→2 step below.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE message (
          |  lane TEXT NOT NULL,
          |  id TEXT NOT NULL,
          |  ts INTEGER NOT NULL,
          |  payload TEXT NOT NULL,
          |  PRIMARY KEY (lane, id)
          |)
          """.trimMargin(), 0)
      return migrateInternal(driver, 1, version)
    }

    /**
     * Version 1 held the message table alone; the step to 2 adds the tables it lacks.
     */
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // The only step there is: any range that starts at 1 or lower and ends above 1 adds the
      // tool, channel and meta tables. A range from 2 to 2 adds nothing.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, """
            |CREATE TABLE tool (
            |  lane TEXT NOT NULL,
            |  id TEXT NOT NULL,
            |  seq INTEGER NOT NULL,
            |  payload TEXT NOT NULL,
            |  PRIMARY KEY (lane, id)
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE channel (
            |  chat_id TEXT NOT NULL PRIMARY KEY,
            |  payload TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE meta (
            |  key TEXT NOT NULL PRIMARY KEY,
            |  value TEXT NOT NULL
            |)
            """.trimMargin(), 0)
      }
      return QueryResult.Unit
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      var lastVersion = oldVersion

      // Callbacks run in version order, each right after the schema reaches its afterVersion+1.
      // Example: old 1, new 2, callback at 1: the tables are created, the callback runs,
      // lastVersion becomes 2, and the final step is skipped.
      callbacks.filter { it.afterVersion in oldVersion until newVersion }
      .sortedBy { it.afterVersion }
      .forEach { callback ->
        migrateInternal(driver, oldVersion = lastVersion, newVersion = callback.afterVersion + 1)
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }

      // Brings the schema the rest of the way when no callback reached newVersion; with no
      // callbacks, 1→2 runs here in one step.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}
