/*
 * Tests the gateway client's connect loop end to end. Most tests use the Paired harness with
 * GatewayStub and the controller on a temporary home. The long-poll test instead builds its own
 * JDK HttpServer whose event stream always fails. Every wait goes through waitFor, which polls
 * until the condition holds or 15 seconds pass.
 */
package iris.net

import com.sun.net.httpserver.HttpServer
import iris.Paired
import iris.data.SecureStore
import iris.freshHome
import iris.jsonObject
import iris.messages
import iris.platform.DesktopSecureStore
import iris.protocol.Frame
import iris.waitFor
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.jupiter.api.Test

/** The connect loop's hello, auth failure, long-poll fallback and restart announcements. */
class ConnectLoopTest {

    @Test
    fun theHelloGivesConnectedWithCapsChannelsAndVersion() = Paired().connect().use { s ->
        val state = assertIs<GatewayClient.State.Connected>(s.controller.client.state.value)
        assertTrue(state.caps.streaming && state.caps.search)
        assertTrue(state.channels.any { it.isDefault })
        waitFor("the gateway version") { s.controller.gatewayVersion.value == "stand-in 1.0" }
        assertEquals("online", s.controller.gatewayStatus.value)
    }

    @Test
    fun aRejectedTokenOnTheStreamGivesAuthFailed() = Paired().use { s ->
        s.controller.store.savePairing(s.stub.url, "revoked-token")
        s.controller.client.restart()
        waitFor("AuthFailed") { s.controller.client.state.value is GatewayClient.State.AuthFailed }
    }

    @Test
    fun aRestartingStatusPostsTheSystemMessagesAroundTheReconnect() = Paired().connect().use { s ->
        val c = s.controller
        // The stub pushes a status frame; the controller is expected to post a system message in
        // the default lane.
        s.stub.emit(jsonObject("""{"type":"status","payload":{"state":"restarting"}}"""))
        waitFor("the restarting message") { c.messages("default").any { it.isSystem && "restarting" in it.text } }
        // The restart forces a reconnect, after which a "Gateway online" system message must
        // appear.
        c.client.restart()
        waitFor("the online message") { c.messages("default").any { it.isSystem && "Gateway online" in it.text } }
    }

    @Test
    fun twoStreamFailuresSwitchToLongPollAndFramesStillArrive() {
        // The store below writes into this temporary home instead of the real ~/.iris.
        freshHome()
        val sseTries = AtomicInteger()
        // Port 0 lets the system choose a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Health answers 200 with no body (-1 length) while events always answers 500, so only the
        // stream fails.
        server.createContext("/v1/health") { it.sendResponseHeaders(200, -1); it.close() }
        server.createContext("/v1/events") { sseTries.incrementAndGet(); it.sendResponseHeaders(500, -1); it.close() }
        // Every poll returns the same single typing frame at cursor 1.
        server.createContext("/v1/poll") { ex ->
            val body = """{"cursor":1,"frames":[{"type":"typing","cursor":1,"payload":{"on":true}}]}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        val store: SecureStore = DesktopSecureStore()
        store.savePairing("http://127.0.0.1:${server.address.port}", "tok")
        // SupervisorJob keeps one failing child from cancelling the frame collector.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val client = GatewayClient(scope, store)
        val frames = Collections.synchronizedList(mutableListOf<Frame>())
        // Collection starts before client.start(), so frames emitted during the switch are
        // recorded.
        scope.launch { client.events.collect { frames += it } }
        try {
            client.start()
            waitFor("a frame over long-poll") { frames.any { it.type == "typing" } }
            // Exactly two stream attempts are expected before switching; a third attempt fails
            // this assertion.
            assertEquals(2, sseTries.get())
        } finally {
            // Runs even when waitFor throws, so the client, its scope and the server never outlive
            // the test.
            client.stop()
            scope.cancel()
            server.stop(0)
        }
    }
}
