/*
 * Runs two controllers one after the other on the same home: the first applies frames and is
 * disposed, and the second must show the same channels, open lane and messages without connecting.
 * A second test writes a database by hand with only the old message table. It checks that its row
 * is still read and that the file is then stamped with user_version 2. A third checks that
 * sync.done can raise the stored cursor but never lower it.
 */
package iris.state

import iris.apply
import iris.data.MessageItem
import iris.freshHome
import iris.frame
import iris.messages
import iris.platform.DesktopSecureStore
import java.io.File
import java.sql.DriverManager
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** Lanes, channels and the last open lane come back from ~/.iris/iris_cache.db before any connection. */
class CacheTest {

    @Test
    fun aNewControllerShowsTheCachedLanesChannelsAndLastLane() {
        freshHome()
        val first = IrisController(DesktopSecureStore())
        first.apply(frame("""{"type":"channel.list","payload":{"channels":[
            {"chat_id":"default","name":"General","is_default":true},{"chat_id":"ops","name":"Ops"}]}}"""))
        first.apply(frame("""{"type":"message","chat_id":"ops","cursor":3,
            "payload":{"message_id":"m1","role":"assistant","text":"cached reply","ts":1000}}"""))
        first.openChannel("ops")
        Thread.sleep(1_200) // past the debounced writers
        first.dispose()

        val second = IrisController(DesktopSecureStore())
        assertEquals(listOf("default", "ops"), second.channels.channels.value.map { it.chatId })
        assertEquals("ops", second.chat.currentLane.value)
        assertEquals(listOf("cached reply"), second.messages("ops").map { it.text })
        second.dispose()
    }

    @Test
    fun aLegacyDatabaseIsStampedAndMigrated() {
        val home = freshHome()
        val db = File(home, ".iris/iris_cache.db").apply { parentFile.mkdirs() }
        val row = """{"id":"old1","role":"user","text":"from an old version","ts":5}"""
        DriverManager.getConnection("jdbc:sqlite:${db.absolutePath}").use { c ->
            c.createStatement().use {
                // Only the old table is created and user_version is never set, so SQLite reports 0
                // for this file until the controller stamps it.
                it.execute("CREATE TABLE message (lane TEXT NOT NULL, id TEXT NOT NULL, ts INTEGER NOT NULL, payload TEXT NOT NULL, PRIMARY KEY (lane, id))")
            }
            c.prepareStatement("INSERT INTO message VALUES ('default', 'old1', 5, ?)").use { it.setString(1, row); it.executeUpdate() }
        }

        val controller = IrisController(DesktopSecureStore())
        assertEquals(listOf("from an old version"), controller.messages("default").map(MessageItem::text))
        // Writing through metaPut uses a table that only the migration creates; the probe value is
        // never read back.
        controller.chatDb.metaPut("probe", "tables of version 2 exist")
        controller.dispose()
        // A fresh connection is opened after dispose, so the stamp must have reached the file
        // itself.
        DriverManager.getConnection("jdbc:sqlite:${db.absolutePath}").use { c ->
            c.createStatement().use { st ->
                st.executeQuery("PRAGMA user_version").use { it.next(); assertEquals(2, it.getInt(1)) }
            }
        }
    }

    @Test
    fun syncDoneAdvancesTheStoredCursorButNeverMovesItBack() {
        freshHome()
        val c = IrisController(DesktopSecureStore())
        c.apply(frame("""{"type":"sync.done","payload":{"cursor":52}}"""))
        assertEquals(52, c.store.syncCursor)
        // 35 is below the stored 52, so 52 stays; a new DesktopSecureStore reads the persisted
        // value rather than the controller's copy.
        c.apply(frame("""{"type":"sync.done","payload":{"cursor":35}}"""))
        assertEquals(52, DesktopSecureStore().syncCursor)
        c.dispose()
    }
}
