package iris.platform

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import iris.db.IrisDatabase
import java.io.File
import java.sql.DriverManager
import java.util.Properties

/**
 * Creates the .iris directory under the user's home if missing; the result of mkdirs is not
 * checked.
 */
fun appDataDir(): String =
    File(System.getProperty("user.home"), ".iris")
        .apply { mkdirs() }
        .absolutePath

/** Portable SQLite cache driver at appDataDir()/iris_cache.db. */
fun createCacheDriver(): SqlDriver =
    createCacheDriver(File(appDataDir(), "iris_cache.db"))

/** Same driver, at an explicit path. */
fun createCacheDriver(file: File): SqlDriver = run {
    // Stamp a legacy database before constructing the driver, so the driver sees
    // user_version=1 and migrates it instead of creating the schema from scratch.
    stampLegacyV1(file)
    JdbcSqliteDriver(
        "jdbc:sqlite:${file.absolutePath}",
        Properties(),
        IrisDatabase.Schema,
    )
}

/**
 * If [file] already has a `message` table but has user_version=0, stamp user_version=1
 * so the driver treats it as an existing database to migrate.
 *
 * On a fresh DB (no message table), we leave user_version=0 so the schema is created.
 */
fun stampLegacyV1(file: File) {
    // Returns before connecting, because opening a JDBC SQLite connection would create an empty
    // file.
    if (!file.exists()) return  // fresh install — let create() handle everything
    // Use plain JDBC to check and stamp the DB before the driver is constructed.
    val conn = DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}")
    // The connection is closed before the driver opens the same file.
    conn.use { c ->
        val version = c.createStatement().use { st ->
            st.executeQuery("PRAGMA user_version").use { rs ->
                if (rs.next()) rs.getInt(1) else 0
            }
        }
        // Any nonzero version, including ones above 1, is left untouched.
        if (version != 0) return  // already stamped — no action needed
        // Only a table named exactly message counts; other tables do not mark the file as legacy.
        val hasMessage = c.createStatement().use { st ->
            st.executeQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = 'message'")
                .use { rs -> rs.next() }
        }
        if (hasMessage) {
            // Only stamp when the table exists, so an empty file keeps user_version=0.
            c.createStatement().use { st -> st.execute("PRAGMA user_version = 1") }
        }
    }
}
