package iris.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import iris.state.IrisController
import iris.ui.theme.IrisColors

/** The chat's top bar: the drawer button (narrow windows), the open lane's name, search and settings. */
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
    val name = channels.firstOrNull { it.chatId == (threadId ?: chatId) }?.name ?: chatId
    Surface(color = IrisColors.panel) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (onOpenDrawer != null) {
                IconButton(onClick = onOpenDrawer) { Icon(Icons.Filled.Menu, "Channels", tint = IrisColors.textSecondary) }
            }
            Text(name, Modifier.weight(1f).padding(horizontal = 8.dp), color = IrisColors.textBright)
            IconButton(onClick = onSearch) { Icon(Icons.Filled.Search, "Search", tint = IrisColors.textSecondary) }
            IconButton(onClick = onSettings) { Icon(Icons.Filled.Settings, "Settings", tint = IrisColors.textSecondary) }
        }
    }
}
