/*
 * Database entry point combining transactions with cache queries; the companion supplies the
 * schema and builds instances from a driver.
 */
package iris.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import iris.db.shared.newInstance
import iris.db.shared.schema

public interface IrisDatabase : Transacter {
  public val cacheQueries: CacheQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = IrisDatabase::class.schema

    /**
     * Operator invoke lets callers write IrisDatabase(driver) to get an instance bound to that
     * driver.
     */
    public operator fun invoke(driver: SqlDriver): IrisDatabase =
        IrisDatabase::class.newInstance(driver)
  }
}
