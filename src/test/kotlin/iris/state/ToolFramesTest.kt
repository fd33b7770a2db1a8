/*
 * Feeds tool frames straight into a controller and checks that they collapse into one tool card.
 * The card sits after the assistant message that came before them and follows the start, progress
 * and end of index 0. The second test checks that the tool detail setting steps through its three
 * values and that a new controller starts on the last one chosen.
 */
package iris.state

import iris.apply
import iris.data.ToolItem
import iris.freshHome
import iris.frame
import iris.lane
import iris.platform.DesktopSecureStore
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Tool calls become cards after their message; the detail level cycles and is kept. */
class ToolFramesTest {

    @Test
    fun toolFramesAreAnchoredAfterTheirMessage() {
        freshHome()
        val c = IrisController(DesktopSecureStore())
        c.apply(frame("""{"type":"message","chat_id":"default","payload":{"message_id":"m1","role":"assistant","text":"Looking"}}"""))
        c.apply(frame("""{"type":"tool.start","chat_id":"default","payload":{"index":0,"name":"grep","preview":"grep -r x","emoji":"🔎"}}"""))
        // The durable copy of a tool frame (it carries a cursor) is not applied twice.
        c.apply(frame("""{"type":"tool.start","chat_id":"default","cursor":9,"payload":{"index":0,"name":"grep"}}"""))
        c.apply(frame("""{"type":"tool.progress","chat_id":"default","payload":{"index":0,"name":"grep","note":"3 files"}}"""))
        c.apply(frame("""{"type":"tool.end","chat_id":"default","payload":{"index":0,"name":"grep","ok":true,"duration":1.5,"output_preview":"x.kt"}}"""))
        c.apply(frame("""{"type":"message","chat_id":"default","payload":{"message_id":"m2","role":"assistant","text":"Done"}}"""))

        val rows = c.lane("default")
        // Three rows in all: m1, one card built from four tool frames, and m2.
        assertEquals(3, rows.size)
        assertEquals(listOf("m1", "m2"), listOf(rows[0].id, rows[2].id))
        val tool = rows[1] as ToolItem
        // The card is anchored to m1, the message before the tool frames, and not to m2, which
        // came after them.
        assertEquals("m1", tool.anchorId)
        assertEquals("3 files", tool.note)
        assertTrue(tool.done && tool.ok && !tool.running)
        assertEquals(1.5, tool.duration)
        c.dispose()
    }

    @Test
    fun theToolDetailCyclesAndIsKept() {
        freshHome()
        val c = IrisController(DesktopSecureStore())
        assertEquals(ToolDetail.TRUNCATED, c.toolDetail.value)
        c.cycleToolDetail()
        assertEquals(ToolDetail.NOTHING, c.toolDetail.value)
        // The cycle goes TRUNCATED, NOTHING, EVERYTHING; the last value must be what a new
        // controller loads.
        c.cycleToolDetail()
        assertEquals(ToolDetail.EVERYTHING, c.toolDetail.value)
        c.dispose()
        // The new controller is disposed at once; only the setting it loaded is checked.
        assertEquals(ToolDetail.EVERYTHING, IrisController(DesktopSecureStore()).also { it.dispose() }.toolDetail.value)
    }
}
