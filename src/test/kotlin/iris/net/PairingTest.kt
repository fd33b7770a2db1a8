/*
 * Tests pairing through IrisController.connect against GatewayStub. It covers a good token, a
 * wrong token and an unreachable port, a rejected device token, forgetting and pairing again, and
 * pinning a self-signed certificate. Stored state is checked through fresh DesktopSecureStore
 * instances, which read the same temporary home.
 */
package iris.net

import iris.Paired
import iris.jsonObject
import iris.messages
import iris.platform.DesktopSecureStore
import iris.state.IrisController
import iris.stub.GatewayStub
import iris.waitFor
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** Pairing through IrisController.connect against the gateway stand-in. */
class PairingTest {

    @Test
    fun theRightTokenConnectsAndThePairingReconnectsAtTheNextStart() = Paired().use { s ->
        s.connect()
        assertIs<GatewayClient.State.Connected>(s.controller.client.state.value)
        assertEquals("General", s.controller.channels.byId("default")?.name)
        // The first controller is disposed so the next one, built on the same home, must reconnect
        // from the stored pairing alone.
        s.controller.dispose()

        val next = IrisController(DesktopSecureStore())
        waitFor("the reconnect at the next start") { next.client.state.value is GatewayClient.State.Connected }
        next.dispose()
    }

    @Test
    fun aWrongTokenOrAClosedPortFailsAndNothingIsKept() = Paired().use { s ->
        val wrong = runBlocking { s.controller.connect(s.stub.url, "not-the-token") }
        // The wrong token gives exactly this message in the failed result.
        assertEquals("unauthorized — check the pairing token", wrong.exceptionOrNull()?.message)

        // A ServerSocket on port 0 is opened and closed at once, giving a port that nothing
        // listens on.
        val closedPort = ServerSocket(0).use { it.localPort }
        val unreachable = runBlocking { s.controller.connect("http://127.0.0.1:$closedPort", GatewayStub.DEFAULT_TOKEN) }
        assertTrue(unreachable.isFailure)
        // Neither failed attempt stored a server URL.
        assertEquals("", DesktopSecureStore().serverUrl)
    }

    @Test
    fun testAndConnectTestsTheTypedTokenAfterTheDeviceTokenWasRejected() = Paired().use { s ->
        s.connect()
        // The stored device token is replaced with one the stub rejects; connecting again must
        // still reach Connected with the typed token.
        DesktopSecureStore().deviceToken = "revoked-device-token"
        s.connect()
        waitFor("Connected with the typed token") { s.controller.client.state.value is GatewayClient.State.Connected }
    }

    @Test
    fun afterForgetAndPairingAgainEachFrameIsAppliedOnce() = Paired().use { s ->
        s.connect()
        s.controller.forget()
        s.connect()
        s.stub.emit(jsonObject("""{"type":"status","payload":{"state":"restarting"}}"""))
        s.stub.emit(jsonObject("""{"type":"message.start","payload":{"message_id":"after"}}"""))
        // After forget and a second pairing, both frames must arrive.
        waitFor("the frame after the status") { s.controller.messages("default").any { it.id == "after" } }
        // The pause gives a duplicate delivery time to arrive, so the count below would show two
        // restarting messages.
        Thread.sleep(300)
        assertEquals(1, s.controller.messages("default").count { it.isSystem && "restarting" in it.text })
    }

    @Test
    fun aSelfSignedCertificateIsPinnedOnlyWhenConfirmed() = Paired(https = true).use { s ->
        val first = runBlocking { s.controller.connect(s.stub.url, GatewayStub.DEFAULT_TOKEN) }
        // Over HTTPS the first connect fails with TlsFingerprintRequired, carrying the stub
        // certificate's SHA-256.
        val required = assertIs<TlsFingerprintRequired>(first.exceptionOrNull())
        assertEquals(s.stub.certificateSha256, required.fingerprint)
        // Cancelling the dialog pins nothing.
        assertEquals("", DesktopSecureStore().pinnedCertFingerprint)

        // Only after confirming is the fingerprint stored, and connect then succeeds with it.
        s.controller.confirmTlsFingerprint(required.fingerprint)
        s.connect()
        assertEquals(required.fingerprint, DesktopSecureStore().pinnedCertFingerprint)
    }
}
