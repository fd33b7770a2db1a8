package iris.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import iris.protocol.ChannelInfo
import iris.state.IrisController
import iris.ui.theme.IrisColors
import kotlinx.coroutines.launch

/** The modal drawer of a narrow window: the rail's list, and each action closes the drawer after it. */
@Composable
fun ChannelDrawer(controller: IrisController, drawerState: DrawerState, dialog: MutableState<Pair<String, ChannelInfo?>?>) {
    val channels by controller.channels.channels.collectAsState()
    val lane by controller.chat.currentLane.collectAsState()
    val unread by controller.chat.unread.collectAsState()
    val rows = remember(channels) { channelRows(channels) }
    val scope = rememberCoroutineScope()
    ModalDrawerSheet(Modifier.width(300.dp), drawerContainerColor = IrisColors.panel) {
        ChannelButtons(
            { dialog.value = "channel" to null; scope.launch { closeDrawerAfterNew(drawerState) } },
            { dialog.value = "thread" to null; scope.launch { closeDrawerAfterNew(drawerState) } },
            { controller.refreshChannels() },
        )
        LazyColumn(Modifier.fillMaxSize()) {
            items(
                rows.size,
                key = ChannelDrawerItemKey({ it.chatId }, rows),
                contentType = ChannelDrawerItemContentType(ChannelDrawerNullContentType, rows),
            ) { i ->
                val ch = rows[i]
                val menuOpen = remember { mutableStateOf(false) }
                ChannelRow(
                    ch, laneOf(controller, ch) == lane, laneOf(controller, ch) in unread, menuOpen.value,
                    ChannelDrawerOpenChannelAction({
                        openLane(controller, it)
                        scope.launch { closeDrawerAfterOpen(drawerState) }
                    }, ch),
                    ChannelDrawerOpenMenuButton(menuOpen), ChannelDrawerOpenMenuItem(menuOpen), ChannelDrawerCloseMenu(menuOpen),
                    ChannelDrawerRenameAction({
                        dialog.value = "rename" to it
                        scope.launch { closeDrawerAfterRename(drawerState) }
                    }, ch),
                    ChannelDrawerDeleteAction({
                        dialog.value = "delete" to it
                        scope.launch { closeDrawerAfterDelete(drawerState) }
                    }, ch),
                    ChannelDrawerToggleFavoriteAction({
                        controller.setChannelFavorite(it.chatId, !it.favorite)
                        scope.launch { closeDrawerAfterFavorite(drawerState) }
                    }, ch),
                    ChannelDrawerToggleAutomationAction({
                        controller.setChannelAutomation(it.chatId, !it.automation)
                        scope.launch { closeDrawerAfterAutomation(drawerState) }
                    }, ch),
                    ChannelDrawerEditIconAction({
                        dialog.value = "icon" to it
                        scope.launch { closeDrawerAfterEditIcon(drawerState) }
                    }, ch),
                    {
                        controller.setDefaultChannel(ch.chatId)
                        scope.launch { closeDrawerAfterSetDefault(drawerState) }
                    },
                )
            }
        }
    }
}
