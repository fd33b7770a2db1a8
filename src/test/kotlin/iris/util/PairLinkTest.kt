package iris.util

import iris.Paired
import iris.net.GatewayClient
import iris.waitFor
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

/** Pair links, and a chat or thread deep link that waits for Connected. */
class PairLinkTest {

    @Test
    fun goodPairLinksParse() {
        // With no port and no secure flag, the link gives http on port 8791.
        assertEquals(PairLink("http://10.0.0.2:8791", "abc"), PairLink.parse("iris://pair?host=10.0.0.2&token=abc"))
        assertEquals(
            PairLink("https://gw.local:9443", "a b"),
            PairLink.parse("IRIS://Pair?host=gw.local&token=a%20b&port=9443&secure=1"),
        )
    }

    @Test
    fun badPairLinksAreRefused() {
        // Refused: empty input, a wrong scheme or path, a missing host or token, a token that
        // decodes to a blank, and a port that is not a number or is outside 1 to 65535.
        listOf(
            "", "iris://pair", "http://pair?host=h&token=t", "iris://chat?host=h&token=t", "://pair?host=h&token=t",
            "iris://pair?token=t", "iris://pair?host=h&token=%20", "iris://pair?host=h&token=t&port=x",
            "iris://pair?host=h&token=t&port=0", "iris://pair?host=h&token=t&port=65536",
        ).forEach { assertNull(PairLink.parse(it), it) }
    }

    @Test
    fun aDeepLinkWaitsForConnectedThenOpensItsLane() = Paired().connect().use { s ->
        val c = s.controller
        c.createThread("notes", "default")
        waitFor("the thread") { c.channels.channels.value.any { it.name == "notes" } }
        val thread = c.channels.channels.value.single { it.name == "notes" }.chatId
        val lane = c.chat.laneKey("default", thread)

        // The client is stopped so that the deep link arrives while disconnected.
        c.client.stop()
        c.openDeepLink("default", thread)
        Thread.sleep(500)
        // Half a second later the open lane must still be unchanged.
        assertNotEquals(lane, c.chat.currentLane.value)
        c.client.start()
        waitFor("Connected") { c.client.state.value is GatewayClient.State.Connected }
        waitFor("the thread's lane") { c.chat.currentLane.value == lane }
    }
}
