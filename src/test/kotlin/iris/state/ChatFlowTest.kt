package iris.state

import iris.Paired
import iris.apply
import iris.data.MsgStatus
import iris.data.PickerItem
import iris.freshHome
import iris.frame
import iris.jsonObject
import iris.messages
import iris.net.GatewayClient
import iris.platform.DesktopSecureStore
import iris.stub.GatewayStub
import iris.waitFor
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** Sending, streamed replies, auto threads, retries, pickers and deletion through a controller paired with the gateway stand-in. */
class ChatFlowTest {

    @Test
    fun aSentMessageIsPendingThenSent() = Paired().connect().use { s ->
        val c = s.controller
        c.send("hello there")
        // Read at once after send, before any echo can arrive, so exactly one row exists and it is
        // still pending.
        val row = c.messages().single()
        assertEquals(MsgStatus.Pending, row.status)
        assertTrue(row.pending)
        waitFor("the echo") { c.messages().first().status == MsgStatus.Sent }
        assertEquals("hello there", c.messages().first().text)
        assertTrue(!c.messages().first().pending)
    }

    @Test
    fun aStreamedReplyEndsAsOneAssistantMessageWithTextAndReasoning() = Paired().connect().use { s ->
        val c = s.controller
        c.send("stream me")
        waitFor("the reply to stop") { c.messages().any { it.role == "assistant" && !it.streaming } }
        val reply = c.messages().single { it.role == "assistant" }
        assertEquals("You said: stream me", reply.text)
        assertNotNull(reply.reasoning)
        waitFor("typing off") { !c.typing.value }
    }

    @Test
    fun withThreadsOnANewMessageToTheDefaultChannelGetsAnAutoThread() = Paired().connect().use { s ->
        val c = s.controller
        c.toggleThreads()
        c.send("start a topic")
        // A lane whose parsed thread part is non-null is a thread lane, so the auto thread is now
        // open.
        waitFor("the auto thread to open") { c.chat.parseLane(c.chat.currentLane.value).second != null }
        waitFor("the echo in the thread") { c.messages().firstOrNull()?.status == MsgStatus.Sent }
        // The default channel's own lane stays empty because the message went into the new thread.
        assertTrue(c.messages("default").isEmpty())
    }

    @Test
    fun withStreamingOffAReplyAppearsWhole() {
        freshHome()
        val c = IrisController(DesktopSecureStore())
        c.toggleStreaming()
        // Frames go straight into apply, so no gateway is involved; with streaming off, the update
        // below must not create a row.
        c.apply(frame("""{"type":"message.start","chat_id":"default","payload":{"message_id":"r1"}}"""))
        c.apply(frame("""{"type":"message.update","chat_id":"default","payload":{"message_id":"r1","text":"Par"}}"""))
        assertTrue(c.messages("default").isEmpty())
        c.apply(frame("""{"type":"message.stop","chat_id":"default","payload":{"message_id":"r1","final_text":"Partial no more"}}"""))
        // The row appears only with message.stop and holds final_text, not the text of the last
        // update.
        assertEquals(listOf("Partial no more"), c.messages("default").map { it.text })
        c.dispose()
    }

    @Test
    fun anErrorFrameFailsTheSendAndRetryResendsTheSameRow() = Paired().use { s ->
        // Not connected: the send stays pending, then the gateway's error frame fails it.
        s.controller.send("try again")
        s.controller.apply(frame("""{"type":"error","payload":{"code":"x","message":"boom"}}"""))
        assertEquals(MsgStatus.Failed, s.controller.messages().single().status)
        s.controller.dispose()

        // The next start shows the failed row; "Not delivered" re-sends it in place.
        val c = IrisController(DesktopSecureStore())
        try {
            val failed = c.messages().single()
            assertEquals(MsgStatus.Failed, failed.status)
            runBlocking { c.connect(s.stub.url, GatewayStub.DEFAULT_TOKEN) }
            waitFor("Connected") { c.client.state.value is GatewayClient.State.Connected }
            c.retrySend(failed.id)
            waitFor("the retried echo") { c.messages().firstOrNull { it.role == "user" }?.status == MsgStatus.Sent }
            // Retry re-sends the failed row in place, so the lane still holds one user row and no
            // copy.
            assertEquals(1, c.messages().count { it.role == "user" })
        } finally {
            c.dispose()
        }
    }

    @Test
    fun aSendWithoutConnectionIsResentAfterReconnecting() = Paired().use { s ->
        val c = s.controller
        c.send("offline words")
        s.connect()
        waitFor("the re-send after reconnecting") { c.messages().firstOrNull()?.status == MsgStatus.Sent }
        // A count of one shows that the queued row was delivered after connecting and not added a
        // second time.
        assertEquals(1, c.messages().count { it.role == "user" })
    }

    @Test
    fun aPickerChoiceShowsAndSelectingSendsPickerSelect() = Paired().connect().use { s ->
        val c = s.controller
        // emit publishes the frame as the agent would and remembers picker p1 for the default
        // lane, so that lane is where picker.select gets its answer.
        s.stub.emit(jsonObject("""{"type":"picker.choice","chat_id":"default","payload":{"picker_id":"p1",
            "title":"Pick a model","choices":[{"value":"fast"},{"value":"smart","label":"Smart"}]}}"""))
        waitFor("the picker card") { c.chat.lanes.value["default"].orEmpty().any { it is PickerItem } }
        c.selectPicker("p1", "smart")
        // The choice shows on the card at once, before any answer from the gateway.
        assertEquals("smart", (c.chat.lanes.value["default"]!!.single { it is PickerItem } as PickerItem).selected)
        // The stand-in answers the picker.select it received.
        waitFor("the answer to picker.select") { c.messages("default").any { it.text == "You chose: smart" } }
    }

    @Test
    fun deletingRowsRemovesThemAndTellsTheGateway() = Paired().connect().use { s ->
        val c = s.controller
        c.send("delete me")
        waitFor("the reply") { c.messages().any { it.role == "assistant" && !it.streaming } }
        val ids = c.messages().map { it.id }
        c.deleteMessages(ids)
        // The rows leave the local list at once; the check below confirms that the gateway side
        // also dropped them.
        assertTrue(c.messages().isEmpty())
        // The gateway dropped them too: a search finds nothing. The delete and the search are separate posts
        // that can cross, so the search is asked again until an answer comes after the delete.
        waitFor("a search that finds nothing") {
            // Each pass sends a new search and waits for its answer before it looks at the hits.
            c.search("delete me")
            waitFor("search results") { !c.searching.value }
            c.searchResults.value.isEmpty()
        }
    }
}
