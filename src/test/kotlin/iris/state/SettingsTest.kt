package iris.state

import iris.Paired
import iris.freshHome
import iris.jsonObject
import iris.net.GatewayClient
import iris.platform.DesktopSecureStore
import iris.stub.GatewayStub
import iris.ui.theme.Backdrop
import iris.ui.theme.BackgroundMode
import iris.waitFor
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** Settings and forgetting the gateway through IrisController on the real settings store. */
class SettingsTest {

    /** What the settings panel shows, read from [c]. */
    private fun settingsOf(c: IrisController) = listOf(
        c.threadsEnabled.value, c.streamingEnabled.value, c.reasoningAutoCollapse.value, c.runtimeFooterEnabled.value,
        c.runtimeFooterFields.value, c.toolDetail.value, c.streamSmoothness.value, c.fontSizeScale.value, c.theme.value,
    )

    @Test
    fun settingsAreKeptAndReadBackByANewControllerAndSlidersAreClamped() {
        freshHome()
        val first = IrisController(DesktopSecureStore())
        first.toggleThreads()
        first.toggleStreaming()
        first.toggleReasoningAutoCollapse()
        first.toggleRuntimeFooter()
        // cost is added to the default footer fields, which come back below as model, context_pct,
        // cwd and cost.
        first.toggleRuntimeField("cost")
        first.setToolDetail(ToolDetail.NOTHING)
        // 5 lies above the slider's range, so it is stored as 0.8, its top.
        first.setStreamSmoothness(5f)
        // 0.1 lies below the range, so it is stored as FONT_SCALE_MIN.
        first.setFontSizeScale(0.1f)
        first.setUserBubbleColor(0xFF112233.toInt())
        first.setAgentBubbleColor(0xFF445566.toInt())
        first.setBackgroundColor(0xFF778899.toInt())
        // Choosing a backdrop image switches the background mode to Image, which is checked on the
        // second controller.
        first.setBackgroundImagePath(Backdrop.ALL[2].path)
        assertEquals(0.8f, first.streamSmoothness.value)
        assertEquals(IrisController.FONT_SCALE_MIN, first.fontSizeScale.value)
        // Taken after the clamps, so expected holds the clamped values that the second controller
        // must reproduce.
        val expected = settingsOf(first)
        first.dispose()

        val second = IrisController(DesktopSecureStore())
        try {
            assertEquals(expected, settingsOf(second))
            assertEquals(BackgroundMode.Image, second.theme.value.backgroundMode)
            assertEquals(listOf("model", "context_pct", "cwd", "cost"), second.runtimeFooterFields.value)
        } finally {
            second.dispose()
        }
    }

    @Test
    fun forgetClearsPairingTokensAndCacheAndDisconnects() = Paired().connect().use { s ->
        val c = s.controller
        c.send("remember me")
        waitFor("the reply in the cache") { c.chatDb.loadLanes().values.flatten().size >= 2 }
        assertTrue(DesktopSecureStore().deviceToken.isNotEmpty())

        c.forget()
        waitFor("Disconnected") { c.client.state.value == GatewayClient.State.Disconnected }
        val store = DesktopSecureStore()
        assertEquals("", store.serverUrl)
        assertEquals("", store.token)
        assertEquals("", store.deviceToken)
        assertTrue(c.chat.lanes.value.isEmpty() && c.channels.channels.value.isEmpty())
        assertTrue(c.chatDb.loadLanes().isEmpty() && c.chatDb.loadChannels().isEmpty())
        // Nothing starts it again: without a pairing the client stays Disconnected.
        Thread.sleep(1_000)
        assertEquals(GatewayClient.State.Disconnected, c.client.state.value)
        assertTrue(c.historyLoaded.isEmpty())

        // Another gateway's cursor starts again at 1: its frames are not taken for ones already applied.
        val other = GatewayStub.start(state = s.home.toPath().resolve("other-stub"))
        try {
            runBlocking { c.connect(other.url, GatewayStub.DEFAULT_TOKEN) }
            other.emit(jsonObject("""{"type":"notification","payload":{"kind":"info","title":"from the other gateway","body":"b"}}"""))
            waitFor("the other gateway's banner") { c.banners.value.any { it.title == "from the other gateway" } }
        } finally {
            other.stop()
        }
    }
}
