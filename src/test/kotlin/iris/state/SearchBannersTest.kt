package iris.state

import iris.Paired
import iris.apply
import iris.freshHome
import iris.frame
import iris.messages
import iris.platform.DesktopBridge
import iris.platform.DesktopSecureStore
import iris.protocol.TodoItem
import iris.ui.screens.rankSlashCommands
import iris.waitFor
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Search, banners and notifications, unread lanes, slash commands and todos through the controller. */
class SearchBannersTest {

    /**
     * A notification frame of a given kind and title with a fixed body; the lane defaults to
     * default.
     */
    private fun notification(kind: String, title: String, chatId: String = "default") =
        frame("""{"type":"notification","payload":{"kind":"$kind","title":"$title","body":"b","chat_id":"$chatId"}}""")

    /**
     * An assistant message frame without a cursor, fed straight to apply.
     */
    private fun reply(chatId: String, id: String, text: String) =
        frame("""{"type":"message","chat_id":"$chatId","payload":{"message_id":"$id","role":"assistant","text":"$text"}}""")

    @Test
    fun aSearchSendsItsFrameAndTheResultsFillTheHits() = Paired().connect().use { s ->
        val c = s.controller
        c.send("find the needle")
        waitFor("the reply") { c.messages().any { it.role == "assistant" && !it.streaming } }
        // A blank query sends nothing.
        c.search("   ")
        assertFalse(c.searching.value)
        c.search("needle", "chat", "default")
        // searching turns on as soon as the frame is sent, before any answer comes.
        assertTrue(c.searching.value)
        // The stand-in answers the search frame with search.results, which stops the spinner.
        waitFor("search results") { !c.searching.value }
        assertEquals(2, c.searchResults.value.size)
        assertTrue(c.searchResults.value.all { it.chatId == "default" && "needle" in it.snippet })
        c.clearSearch()
        assertTrue(c.searchResults.value.isEmpty())
    }

    @Test
    fun bannersKeepApprovalClarifyAndCronAndTrimTheRestToFiveForFiveSeconds() {
        freshHome()
        val c = IrisController(DesktopSecureStore())
        for (k in listOf("approval", "clarify", "cron")) c.apply(notification(k, k))
        for (n in 1..4) c.apply(notification("info", "info $n"))
        val start = System.currentTimeMillis()
        // Three kept kinds plus four infos come to seven, but only five show, so info 1 and info 2
        // are dropped.
        assertEquals(listOf("approval", "clarify", "cron", "info 3", "info 4"), c.banners.value.map { it.title })
        // 8 s leaves room past the five-second lifetime, after which only the three kept kinds
        // remain.
        waitFor("the others to leave", 8_000) { c.banners.value.size == 3 }
        // start was taken after posting, so 4.5 s allows for that gap while still showing the
        // infos did not leave early.
        assertTrue(System.currentTimeMillis() - start >= 4_500)
        // The first banner is the approval one, so clarify and cron remain.
        c.dismissBanner(c.banners.value.first().id)
        assertEquals(listOf("clarify", "cron"), c.banners.value.map { it.kind })
        c.dispose()
    }

    @Test
    fun noSystemNotificationRightAfterAHighPriorityBannerForTheSameLane() {
        freshHome()
        val c = IrisController(DesktopSecureStore())
        val posted = CopyOnWriteArrayList<Pair<String?, String>>()
        DesktopBridge.onNotification { chatId, title, _, _ -> posted += chatId to title }
        // foreground is shared static state, so it is set back in finally even when a check fails.
        DesktopBridge.foreground = false
        try {
            c.apply(notification("approval", "Approve?"))
            c.apply(reply("default", "m1", "done here"))
            c.apply(reply("other", "m2", "done there"))
            // The banner's own notification, none for its lane's reply, one for the other lane's.
            assertEquals(listOf("default" to "Approve?", "other" to "Iris"), posted.toList())
        } finally {
            DesktopBridge.foreground = true
            c.dispose()
        }
    }

    @Test
    fun assistantRepliesMarkLanesUnreadUnlessReadAtTheBottomWithFocus() {
        freshHome()
        val c = IrisController(DesktopSecureStore())
        c.apply(reply("other", "m1", "elsewhere"))
        c.apply(reply("default", "m2", "here"))
        // The reply in the open default lane counts as read, so only the other lane is unread.
        assertEquals(setOf("other"), c.chat.unread.value)
        // Marking the view as scrolled up makes the next reply in the open lane unread as well.
        c.currentLaneAtBottom = false
        c.apply(reply("default", "m3", "scrolled up"))
        assertEquals(setOf("other", "default"), c.chat.unread.value)
        c.markCurrentLaneRead()
        assertEquals(setOf("other"), c.chat.unread.value)
        c.dispose()
    }

    @Test
    fun theCatalogIsRequestedOnConnectedAndRankedByFuzzyScore() = Paired().connect().use { s ->
        val c = s.controller
        waitFor("the catalog") { c.slashCommands.value.isNotEmpty() }
        val commands = c.slashCommands.value
        // mo is a prefix of model alone.
        assertEquals("model", rankSlashCommands(commands, "mo").first().name)
        // Aliases match too, and prefixes rank before scattered matches.
        assertEquals(listOf("stop"), rankSlashCommands(commands, "cancel").map { it.name })
        // status and stop begin with s; new matches only through its alias reset, which is a
        // scattered match, so it ranks last.
        assertEquals(listOf("status", "stop", "new"), rankSlashCommands(commands, "s").map { it.name })
    }

    @Test
    fun aTodoUpdateReplacesTheLanesList() {
        freshHome()
        val c = IrisController(DesktopSecureStore())
        c.apply(frame("""{"type":"todo.update","chat_id":"default","payload":{"todos":[
            {"id":"1","content":"Read","status":"completed"},{"id":"2","content":"Write","status":"in_progress"}]}}"""))
        assertEquals(listOf("completed", "in_progress"), c.chat.todos.value["default"]!!.map { it.status })
        // The second update lists only item 2, and the lane's list is replaced, so item 1 is gone.
        c.apply(frame("""{"type":"todo.update","chat_id":"default","payload":{"todos":[{"id":"2","content":"Write","status":"completed"}]}}"""))
        assertEquals(listOf(TodoItem("2", "Write", "completed")), c.chat.todos.value["default"])
        c.dispose()
    }
}
