/*
 * Builds the chat header from several controller flows, so it recomposes on its own when the lane,
 * the channel list or the connection changes. The current lane is split into a chat id and an
 * optional thread id, and a channel name is looked up for it. The client's connection state,
 * together with the gateway's reported status and version, picks the colour of the dot and the
 * status line. Clicks go straight to the three callbacks.
 */
package iris.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import iris.net.GatewayClient
import iris.state.IrisController
import iris.ui.theme.IrisColors

/**
 * The chat's top bar: the drawer button (narrow windows), the open lane's name under which the
 * connection and the gateway's status and version show, search and settings.
 */
@Composable
fun ChatTopBar(
    controller: IrisController,
    onOpenDrawer: (() -> Unit)?,
    onSearch: () -> Unit,
    onSettings: () -> Unit,
) {
    val lane by controller.chat.currentLane.collectAsState()
    val channels by controller.channels.channels.collectAsState()
    val (chatId, threadId) = controller.chat.parseLane(lane)
    // The thread id is used when present, otherwise the chat id, so inside a topic the title is
    // the topic's channel name. When no channel matches, the raw chatId is shown: a lane parsed to
    // ("c1", "t9") with no channel "t9" reads "c1".
    val name = channels.firstOrNull { it.chatId == (threadId ?: chatId) }?.name ?: chatId
    val state by controller.client.state.collectAsState()
    val gatewayStatus by controller.gatewayStatus.collectAsState()
    val gatewayVersion by controller.gatewayVersion.collectAsState()
    // This when is used as a value and has no else branch, so every GatewayClient.State case needs
    // its own branch here or the file stops compiling.
    val (dot, status) = when (state) {
        is GatewayClient.State.Connected -> IrisColors.statusGreen to (gatewayStatus ?: "online")
        GatewayClient.State.Connecting, GatewayClient.State.Reconnecting -> IrisColors.statusAmber to "connecting…"
        GatewayClient.State.Disconnected -> IrisColors.textDim to "offline"
        is GatewayClient.State.AuthFailed -> IrisColors.statusRed to "pairing rejected"
        is GatewayClient.State.TlsConfirmRequired -> IrisColors.statusRed to "certificate needs confirmation"
    }
    Surface(color = IrisColors.panel) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null callback leaves the menu button out entirely rather than showing it disabled.
            if (onOpenDrawer != null) {
                IconButton(onClick = onOpenDrawer) { Icon(Icons.Filled.Menu, "Channels", tint = IrisColors.textSecondary) }
            }
            // weight(1f) gives the title column all the width the buttons leave, which keeps
            // search and settings pinned to the right edge.
            Column(Modifier.weight(1f).padding(horizontal = 8.dp, vertical = 4.dp)) {
                Text(name, color = IrisColors.textBright)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).background(dot, CircleShape))
                    // The version is appended after " · " only when it is not blank; a blank
                    // version leaves the status text alone.
                    Text(
                        if (gatewayVersion.isBlank()) status else "$status · $gatewayVersion",
                        Modifier.padding(start = 6.dp), color = IrisColors.textMuted, style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            IconButton(onClick = onSearch) { Icon(Icons.Filled.Search, "Search", tint = IrisColors.textSecondary) }
            IconButton(onClick = onSettings) { Icon(Icons.Filled.Settings, "Settings", tint = IrisColors.textSecondary) }
        }
    }
}
