package iris.desktop

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import iris.IrisApp
import iris.net.GatewayClient
import iris.platform.DesktopBridge
import iris.platform.DesktopSecureStore
import iris.util.PairLink
import java.awt.Color
import java.awt.RenderingHints
import java.awt.SystemTray
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Window geometry is persisted as JSON under the user's home directory and read back at startup.
 */
private val windowJson = File(System.getProperty("user.home"), ".iris/window.json")
/** Anchor for the bundled resources. */
private class IrisDesktop

/**
 * A missing /icon.png resource throws here, so startup fails before any window is created.
 */
private val windowIcon: ImageBitmap =
    ImageIO.read(IrisDesktop::class.java.getResource("/icon.png")!!).toComposeImageBitmap()

// Tray status-dot colors (ARGB).
private const val TRAY_OFFLINE = 0xFF9E9E9E.toInt()
private const val TRAY_CONNECTING = 0xFFFFC107.toInt()
private const val TRAY_CONNECTED = 0xFF4CAF50.toInt()
private const val TRAY_AUTH_FAILED = 0xFFF44336.toInt()

/**
 * The desktop host: wraps IrisApp in a window with a tray icon that shows the
 * gateway connection status and supports close-to-tray.
 */
fun main(vararg args: String) {
    val store = DesktopSecureStore()
    // An iris://pair link given at launch prefills the connect screen.
    val pairLink = args.firstNotNullOfOrNull { PairLink.parse(it) }
    val traySupported = SystemTray.isSupported()
    // Without tray support there is no way back to a hidden window, so
    // close-to-tray is disabled entirely.
    val closeToTray = AtomicBoolean(traySupported)
    var composeWindow: ComposeWindow? = null

    // With exitProcessOnExit false, exitApplication ends the composition and main returns instead
    // of the process being killed.
    application(exitProcessOnExit = false) {
        // Tray color/tooltip as snapshot state. Including trayColor in the
        // remember key makes the icon image regenerate exactly when the status
        // dot changes.
        var trayColor by remember { mutableStateOf(TRAY_OFFLINE) }
        var trayTooltip by remember { mutableStateOf("Iris — offline") }
        // The lane (chat id, thread id) of the latest notification, and the one a click opened.
        var notified by remember { mutableStateOf<Pair<String?, String?>?>(null) }
        var deepLink by remember { mutableStateOf<Pair<String?, String?>?>(null) }

        // Tray setup is conditional on host support.
        if (traySupported) {
            val trayIcon = remember(trayColor) { trayIconImage(trayColor).toComposeImageBitmap() }
            Tray(
                icon = BitmapPainter(trayIcon),
                tooltip = trayTooltip,
                // A click after a notification opens its lane.
                onAction = {
                    deepLink = notified
                    notified = null
                    showWindow(composeWindow)
                },
                menu = {
                    // The menu offers a way back to a window hidden to the tray.
                    Item("Show Iris", onClick = { showWindow(composeWindow) })
                    Separator()
                    Item("Quit") {
                        // Cleared first so that no close request during shutdown hides the window
                        // instead of exiting.
                        closeToTray.set(false)
                        // Persist window state before quitting.
                        saveWindowState(composeWindow)
                        exitApplication()
                    }
                },
            )
        }

        // Status-dot sync: poll DesktopBridge.controller?.client?.state into
        // tray color/tooltip.
        LaunchedEffect(Unit) {
            while (true) {
                // The delay comes before the first read, so the tray shows offline for at least
                // the first 2 s, and any state change appears up to 2 s late.
                delay(2000L)
                val state = DesktopBridge.controller?.client?.state?.value
                val (color, tooltip) =
                    when (state) {
                        // A null state covers both a missing controller and a missing client.
                        null, is GatewayClient.State.Disconnected -> TRAY_OFFLINE to "Iris — offline"
                        is GatewayClient.State.Connecting, is GatewayClient.State.Reconnecting ->
                            TRAY_CONNECTING to "Iris — connecting…"
                        is GatewayClient.State.Connected -> TRAY_CONNECTED to "Iris — connected"
                        is GatewayClient.State.AuthFailed -> TRAY_AUTH_FAILED to "Iris — auth failed"
                        is GatewayClient.State.TlsConfirmRequired -> TRAY_AUTH_FAILED to
                            "Iris — gateway certificate needs confirmation"
                    }
                // Writing an unchanged value to snapshot state triggers no recomposition, so the
                // icon is rebuilt only when the color actually changes.
                trayColor = color
                trayTooltip = tooltip
            }
        }

        // Notification handler: shows the latest notification title in the tooltip and keeps its lane.
        DisposableEffect(Unit) {
            // The poll loop rewrites the tooltip every 2 s, so a notification title shows for at
            // most about 2 s.
            DesktopBridge.onNotification { chatId, title, _, threadId ->
                trayTooltip = "Iris — $title"
                notified = chatId to threadId
                // Cleared, so the click that follows is a change even where it opens the same lane again.
                deepLink = null
            }
            onDispose { }
        }

        Window(
            onCloseRequest = {
                if (closeToTray.get()) {
                    // Hide to the tray instead of exiting.
                    composeWindow?.isVisible = false
                } else {
                    saveWindowState(composeWindow)
                    exitApplication()
                }
            },
            state = remember { loadWindowState() },
            title = "Iris",
            icon = BitmapPainter(windowIcon),
        ) {
            // Until this content first composes, composeWindow is null and showWindow does
            // nothing.
            composeWindow = window

            // Report window focus to the bridge as the app's foreground state; added once per
            // window, not on every composition, and removed with it.
            DisposableEffect(window) {
                val focus = object : WindowFocusListener {
                    override fun windowGainedFocus(e: WindowEvent) { DesktopBridge.foreground = true }
                    override fun windowLostFocus(e: WindowEvent) { DesktopBridge.foreground = false }
                }
                window.addWindowFocusListener(focus)
                onDispose { window.removeWindowFocusListener(focus) }
            }

            IrisApp(store = store, deepLinkChatId = deepLink?.first, deepLinkThreadId = deepLink?.second, deepLinkPair = pairLink)
        }
    }
}

private fun showWindow(window: ComposeWindow?) {
    window ?: return
    window.isVisible = true
    // Bringing the window to the front and focusing it also restores a window that was hidden to
    // the tray.
    window.toFront()
    window.requestFocus()
}

// Minimal programmatic 22x22 icon: a filled circle in the status color.
private fun trayIconImage(color: Int): BufferedImage {
    val img = BufferedImage(22, 22, BufferedImage.TYPE_INT_ARGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    // Color(Int) ignores the alpha byte, so every dot is fully opaque.
    g.color = Color(color)
    // An 18 px circle inset by 2 px in the 22 px image; the 8 px dot at 7 shares its center at 11.
    g.fillOval(2, 2, 18, 18)
    // Small dark center dot so the circle reads at tray size.
    g.color = Color(0x1B1E28)
    g.fillOval(7, 7, 8, 8)
    g.dispose()
    return img
}

private fun loadWindowState(): WindowState {
    return try {
        if (!windowJson.exists()) return WindowState(width = 1280.dp, height = 800.dp)
        val obj = Json.parseToJsonElement(windowJson.readText()).jsonObject
        // A numeric string is accepted too; any missing or non-integer value falls back to the
        // defaults below.
        val x = obj["x"]?.jsonPrimitive?.content?.toIntOrNull()
        val y = obj["y"]?.jsonPrimitive?.content?.toIntOrNull()
        val w = obj["w"]?.jsonPrimitive?.content?.toIntOrNull()
        val h = obj["h"]?.jsonPrimitive?.content?.toIntOrNull()
        // Position is restored only when both x and y parse.
        WindowState(
            position = if (x != null && y != null) WindowPosition(x.dp, y.dp) else WindowPosition.PlatformDefault,
            width = w?.dp ?: 1280.dp,
            height = h?.dp ?: 800.dp,
        )
    } catch (_: Exception) {
        // An unreadable file or malformed JSON falls back to 1280×800 at the platform's default
        // position.
        WindowState(width = 1280.dp, height = 800.dp)
    }
}

private fun saveWindowState(window: ComposeWindow?) {
    try {
        // With no window yet, the existing file is left untouched.
        window ?: return
        windowJson.parentFile?.mkdirs()
        // The keys match those read by loadWindowState, e.g. {"x":100,"y":50,"w":1280,"h":800}.
        windowJson.writeText("""{"x":${window.x},"y":${window.y},"w":${window.width},"h":${window.height}}""")
    } catch (_: Exception) {}
}
