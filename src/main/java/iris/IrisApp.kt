package iris

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

import iris.data.SecureStore
import iris.net.GatewayClient
import iris.platform.setActiveController
import iris.state.IrisController
import iris.ui.ArtifactPreviewOverlay
import iris.ui.screens.ChatScreen
import iris.ui.screens.ConnectScreen
import iris.ui.theme.IrisColors
import iris.ui.theme.IrisTheme
import iris.ui.theme.LocalUserTheme
import iris.ui.theme.rememberBackgroundImage
import iris.util.PairLink

/**
 * Root composable. State lives in [IrisController], created once per [SecureStore].
 */
@Composable
fun IrisApp(
    store: SecureStore,
    deepLinkChatId: String? = null,
    deepLinkThreadId: String? = null,
    /// pair deep link, if any. null = ordinary launch.
    deepLinkPair: PairLink? = null,
) {
    // A new store instance creates a new controller, and the effect below disposes the previous
    // one.
    val controller = remember(store) { IrisController(store) }
    DisposableEffect(controller) {
        setActiveController(controller)
        // Clear the active controller before disposing it, so the global never points at a
        // disposed controller.
        onDispose {
            setActiveController(null)
            controller.dispose()
        }
    }
    // Deep link → open the chat. Keyed on the ids so a new link to a different
    // chat (while already running) opens that chat too.
    LaunchedEffect(deepLinkChatId, deepLinkThreadId) {
        // A null or blank chat id is ignored, and a thread id without a chat id opens nothing.
        if (!deepLinkChatId.isNullOrBlank()) controller.openDeepLink(deepLinkChatId, deepLinkThreadId)
    }
    val state by controller.client.state.collectAsState()
    val theme by controller.theme.collectAsState()
    val fontScale by controller.fontSizeScale.collectAsState()
    // Read outside the provider below, so the user setting multiplies the system fontScale once
    // instead of compounding on itself. For example, a system scale of 1.15 and a setting of 1.2
    // give 1.38.
    val baseDensity = LocalDensity.current
    IrisTheme {
        CompositionLocalProvider(
            LocalUserTheme provides theme,
            // Global font-size setting scales every sp in the app. sp resolves as
            // value * density * fontScale, so multiplying fontScale scales all text uniformly.
            LocalDensity provides Density(baseDensity.density, baseDensity.fontScale * fontScale),
        ) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = theme.background,
                contentColor = IrisColors.onBackground,
            ) {
                // When this is null, only the surface colour shows behind the content.
                val bgImage = rememberBackgroundImage(theme)
                Box(Modifier.fillMaxSize()) {
                    if (bgImage != null) {
                        // Crop keeps the aspect ratio and fills the screen, cutting off whatever
                        // overflows.
                        Image(
                            bitmap = bgImage,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // Prefer the deep link's values when present; otherwise use what's stored.
                    val pairUrl = deepLinkPair?.url ?: store.serverUrl
                    // URL and token fall back separately. A link that carries a URL but a null
                    // token still uses the stored token.
                    val pairToken = deepLinkPair?.token ?: store.token
                    // ConnectScreen covers disconnected, auth failure and TLS confirmation;
                    // any other state shows the chat.
                    when (val s = state) {
                        GatewayClient.State.Disconnected ->
                            ConnectScreen(controller, pairUrl, pairToken)
                        is GatewayClient.State.AuthFailed ->
                            ConnectScreen(controller, pairUrl, pairToken, "Pairing rejected: ${s.message}")
                        is GatewayClient.State.TlsConfirmRequired ->
                            ConnectScreen(controller, pairUrl, pairToken,
                                "Gateway certificate needs confirmation — verify its fingerprint on the gateway host, then confirm below.",
                                s.fingerprint)
                        else -> ChatScreen(controller)
                    }
                    // Artifact preview, drawn last so it floats above the rest of the screen.
                    ArtifactPreviewOverlay()
                }
            }
        }
    }
}
