/*
 * Shows the channel list beside the chat and hosts the dialogs that the list opens. ChannelLayout
 * measures the window. From 720 dp up, ChannelRail sits in a row to the left of the content. Below
 * that, the list is reached only through a modal drawer, and the content is given an opener for
 * it. One MutableState, holding a dialog kind and an optional ChannelInfo, is handed to the rail,
 * to ChannelDrawer and to ChannelDialogs: buttons and menu entries set it, ChannelDialogs shows
 * the matching dialog, and closing sets it back to null. Each row's selected and unread marks
 * compare laneOf against the controller's lane flows, and every channel change goes through an
 * IrisController call.
 */
package iris.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddComment
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iris.platform.ImageFilePicker
import iris.platform.decodeBase64Image
import iris.protocol.ChannelInfo
import iris.state.IrisController
import iris.ui.rightClick
import iris.ui.theme.IrisColors
import iris.ui.theme.avatarColor
import iris.ui.theme.contrastText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The chat beside its channels: a wide window shows the rail at the left, a narrow one a modal drawer
 * that [content] opens through the opener it is given (null when wide). Hosts the channel dialogs.
 */
@Composable
fun ChannelLayout(controller: IrisController, content: @Composable (onOpenDrawer: (() -> Unit)?) -> Unit) {
    // The open dialog: "channel", "thread", "rename", "delete" or "icon", with the channel it is about.
    val dialog = remember { mutableStateOf<Pair<String, ChannelInfo?>?>(null) }
    // Starts closed on every first composition, so a narrow window always opens on the chat rather
    // than on the list.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The width decides the layout on each measure. A 1024 dp window gets the rail, a 400 dp
        // one gets only the drawer, and resizing across 720 dp switches between them.
        val wide = maxWidth >= 720.dp
        // Gestures are enabled only while the drawer is open, so a swipe can close it but never
        // open it. Opening goes only through the opener handed to the content. The drawer stays
        // composed in wide windows too, where no opener is given out.
        ModalNavigationDrawer(
            drawerContent = { ChannelDrawer(controller, drawerState, dialog) },
            drawerState = drawerState,
            gesturesEnabled = drawerState.isOpen,
        ) {
            // The rail's fixed 260 dp comes first, and the weighted Box takes whatever width is
            // left.
            Row(Modifier.fillMaxSize()) {
                if (wide) ChannelRail(controller, dialog)
                // The opener runs openDrawer inside launch on the remembered scope, so it can be
                // called from a plain click handler.
                Box(Modifier.weight(1f)) { content(if (wide) null else { { scope.launch { openDrawer(drawerState) } } }) }
            }
        }
    }
    // Placed outside BoxWithConstraints so that dialogs show whatever the width is. ChannelDialogs
    // composes nothing while the dialog state is null.
    ChannelDialogs(controller, dialog, scope)
}

/** The rail of a wide window. */
@Composable
fun ChannelRail(controller: IrisController, dialog: MutableState<Pair<String, ChannelInfo?>?>) {
    val channels by controller.channels.channels.collectAsState()
    val lane by controller.chat.currentLane.collectAsState()
    val unread by controller.chat.unread.collectAsState()
    // Rebuilt only when the channels list changes, not on every recomposition caused by lane or
    // unread changes.
    val rows = remember(channels) { channelRows(channels) }
    Surface(Modifier.width(260.dp).fillMaxHeight(), color = IrisColors.panel) {
        Column {
            // Both "new" buttons pair their kind with a null channel. The dialogs that dereference
            // the channel (rename, delete, icon) are only opened from a row, which always supplies
            // one.
            ChannelButtons(
                { dialog.value = "channel" to null }, { dialog.value = "thread" to null }, { controller.refreshChannels() },
            )
            LazyColumn(Modifier.fillMaxSize()) {
                // Item keys and content types come from helper objects built over the same rows
                // list that the item content indexes into.
                items(
                    rows.size,
                    key = ChannelRailItemKey({ it.chatId }, rows),
                    contentType = ChannelRailItemContentType(ChannelRailNullContentType, rows),
                ) { i ->
                    val ch = rows[i]
                    // Remembered inside the item, so each row has its own menu flag, and that flag
                    // starts closed.
                    val menuOpen = remember { mutableStateOf(false) }
                    // A row is selected when its lane equals the open lane, and unread when its
                    // lane is in the controller's unread set. laneOf is computed for both checks
                    // from the same ChannelInfo.
                    ChannelRow(
                        ch, laneOf(controller, ch) == lane, laneOf(controller, ch) in unread, menuOpen.value,
                        ChannelRailOpenChannelAction({ openLane(controller, it) }, ch),
                        ChannelRailOpenMenuButton(menuOpen), ChannelRailOpenMenuItem(menuOpen), ChannelRailCloseMenu(menuOpen),
                        ChannelRailRenameAction({ dialog.value = "rename" to it }, ch),
                        ChannelRailDeleteAction({ dialog.value = "delete" to it }, ch),
                        ChannelRailToggleFavoriteAction({ controller.setChannelFavorite(it.chatId, !it.favorite) }, ch),
                        ChannelRailToggleAutomationAction({ controller.setChannelAutomation(it.chatId, !it.automation) }, ch),
                        ChannelRailEditIconAction({ dialog.value = "icon" to it }, ch),
                        { controller.setDefaultChannel(ch.chatId) },
                    )
                }
            }
        }
    }
}

/** Channels in the gateway's order, each followed by its threads. */
internal fun channelRows(channels: List<ChannelInfo>): List<ChannelInfo> =
    channels.filter { it.kind != "thread" }.flatMap { ch -> listOf(ch) + channels.filter { it.kind == "thread" && it.parentChatId == ch.chatId } }

/** A channel's main lane, or a thread's lane under its chat. */
internal fun laneOf(controller: IrisController, ch: ChannelInfo): String =
    if (ch.kind == "thread") controller.chat.laneKey(ch.parentChatId ?: "", ch.chatId) else ch.chatId

/**
 * Opens a thread through its parent chat id and its own id, and a channel through its id alone.
 * This is the same split by kind that laneOf makes. A thread without a parent passes an empty
 * parent id.
 */
internal fun openLane(controller: IrisController, ch: ChannelInfo) {
    if (ch.kind == "thread") controller.openThread(ch.parentChatId ?: "", ch.chatId) else controller.openChannel(ch.chatId)
}

/** New channel, new thread of the open chat, refresh. */
@Composable
internal fun ChannelButtons(onNewChannel: () -> Unit, onNewThread: () -> Unit, onRefresh: () -> Unit) {
    // The title's weight pushes the three icon buttons to the right edge.
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Channels", Modifier.weight(1f), color = IrisColors.textBright)
        IconButton(onClick = onNewChannel) { Icon(Icons.Filled.Add, "New channel", tint = IrisColors.textSecondary) }
        IconButton(onClick = onNewThread) { Icon(Icons.Filled.AddComment, "New thread", tint = IrisColors.textSecondary) }
        IconButton(onClick = onRefresh) { Icon(Icons.Filled.Refresh, "Refresh", tint = IrisColors.textSecondary) }
    }
}

/** One channel or thread: icon, name and marks; a click opens it, its button or a right click opens its menu. */
@Composable
internal fun ChannelRow(
    ch: ChannelInfo,
    selected: Boolean,
    unread: Boolean,
    menuOpen: Boolean,
    onOpen: () -> Unit,
    onMenuButton: () -> Unit,
    onMenuItem: () -> Unit,
    onCloseMenu: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onFavorite: () -> Unit,
    onAutomation: () -> Unit,
    onEditIcon: () -> Unit,
    onSetDefault: () -> Unit,
) {
    // Threads are drawn as children of the channel above them: indented 36 dp instead of 12, with
    // a 22 dp icon instead of 28 and 13 sp text instead of 14.
    val thread = ch.kind == "thread"
    // Background and clickable come before padding, so the highlight and the click area cover the
    // indent as well. A right click calls onMenuItem, while the three-dot button calls
    // onMenuButton.
    Row(
        Modifier.fillMaxWidth()
            .background(if (selected) IrisColors.chipSelected else Color.Transparent)
            .clickable(onClick = onOpen)
            .rightClick(onMenuItem)
            .padding(start = if (thread) 36.dp else 12.dp, top = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChannelIcon(ch, if (thread) 22.dp else 28.dp)
        // The name takes the remaining width and is cut to one line with an ellipsis. Unread rows
        // get the brighter text colour.
        Text(
            ch.name, Modifier.weight(1f).padding(horizontal = 8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis,
            color = if (unread) IrisColors.textBright else IrisColors.textSecondary, fontSize = if (thread) 13.sp else 14.sp,
        )
        // Marks are drawn in a fixed order: favourite star, automation, default home, then the
        // unread dot.
        if (ch.favorite) Icon(Icons.Filled.Star, "Favourite", Modifier.size(14.dp), IrisColors.statusAmber)
        if (ch.automation) Icon(Icons.Filled.SmartToy, "Automation", Modifier.size(14.dp), IrisColors.textMuted)
        if (ch.isDefault) Icon(Icons.Filled.Home, "Default", Modifier.size(14.dp), IrisColors.textMuted)
        if (unread) Box(Modifier.padding(start = 4.dp).size(8.dp).background(IrisColors.primary, CircleShape))
        // The Box wraps the button and the menu together so that the DropdownMenu is anchored to
        // the button.
        Box {
            IconButton(onClick = onMenuButton) { Icon(Icons.Filled.MoreVert, "Menu", tint = IrisColors.textMuted) }
            DropdownMenu(menuOpen, onDismissRequest = onCloseMenu) {
                // Labels flip with the current state, for example "Unfavourite" on a favourite.
                // "Set as default" is appended only for rows that are not threads.
                val entries = listOf(
                    "Rename" to onRename,
                    "Delete" to onDelete,
                    (if (ch.favorite) "Unfavourite" else "Favourite") to onFavorite,
                    (if (ch.automation) "Automation off" else "Automation on") to onAutomation,
                    "Edit icon" to onEditIcon,
                ) + if (thread) emptyList() else listOf("Set as default" to onSetDefault)
                for ((label, action) in entries) {
                    // The menu is closed before the action runs, so an action that opens a dialog
                    // never leaves the menu showing behind it.
                    DropdownMenuItem({ Text(label) }, onClick = { onCloseMenu(); action() })
                }
            }
        }
    }
}

/** The channel's icon, else its initial on its colour (or one made from its name). */
@Composable
internal fun ChannelIcon(ch: ChannelInfo, size: Dp) {
    // Decoded off the composition whenever ch.icon changes. Until a bitmap is produced, and
    // whenever there is no icon string, the initial is shown.
    val icon by produceState<ImageBitmap?>(null, ch.icon) { value = ch.icon?.let { decodeBase64Image(it) } }
    // Copied to a local because a delegated property cannot be smart-cast after the null check.
    val bitmap = icon
    if (bitmap != null) {
        Image(bitmap, ch.name, Modifier.size(size).clip(CircleShape))
    } else {
        // A colour like "#1E88E5" loses its '#', parses as 0x1E88E5 and is ORed with 0xFF000000 to
        // get an opaque Color(0xFF1E88E5). A missing or non-hex colour falls back to avatarColor
        // of the name.
        val bg = ch.color?.removePrefix("#")?.toLongOrNull(16)?.let { Color(0xFF000000 or it) } ?: avatarColor(ch.name)
        Box(Modifier.size(size).background(bg, CircleShape), contentAlignment = Alignment.Center) {
            // Shows the first character uppercased, for example "general" gives "G", on the
            // background colour with text from its contrastText. An empty name draws no letter.
            Text(ch.name.take(1).uppercase(), color = bg.contrastText(), fontSize = 12.sp)
        }
    }
}

/** The dialogs the rail and drawer open: names for a new channel, a new thread or a rename; delete; icon. */
@Composable
private fun ChannelDialogs(controller: IrisController, dialog: MutableState<Pair<String, ChannelInfo?>?>, scope: CoroutineScope) {
    // A null dialog state returns straight away, so no dialog is composed.
    val (kind, ch) = dialog.value ?: return
    // Setting the state to null removes whichever dialog is shown on the next composition.
    val close = { dialog.value = null }
    when (kind) {
        "channel" -> NameDialog("New channel", "", close) { controller.createChannel(it) }
        "thread" -> NameDialog("New thread", "", close) {
            // The current lane is read when OK is pressed, and the thread goes under the first
            // part that parseLane returns for it.
            controller.createThread(it, controller.chat.parseLane(controller.chat.currentLane.value).first)
        }
        "rename" -> NameDialog("Rename", ch!!.name, close) { controller.renameChannel(ch.chatId, it) }
        "delete" -> AlertDialog(
            onDismissRequest = close,
            title = { Text("Delete ${ch!!.name}?") },
            confirmButton = {
                TextButton(onClick = { controller.deleteChannel(ch!!.chatId); close() }) { Text("Delete", color = IrisColors.statusRed) }
            },
            dismissButton = { TextButton(onClick = close) { Text("Cancel") } },
        )
        "icon" -> AlertDialog(
            onDismissRequest = close,
            title = { Text("Icon of ${ch!!.name}") },
            text = {
                ImageFilePicker("icon") { picked ->
                    close()
                    // The dialog closes first. A picked file then has its icon applied in the
                    // layout's scope, so the work keeps running after the dialog has left the
                    // composition. A null pick only closes.
                    if (picked != null) scope.launch { applyChannelIcon(picked, controller, ch!!) }
                }
            },
            confirmButton = { TextButton(onClick = close) { Text("Cancel") } },
        )
    }
}

/**
 * Holds the typed name from the initial value, for example the old name on rename. OK passes the
 * text as it stands, then closes.
 */
@Composable
private fun NameDialog(title: String, initial: String, onClose: () -> Unit, onName: (String) -> Unit) {
    val name = remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(title) },
        text = { OutlinedTextField(name.value, { name.value = it }, singleLine = true, placeholder = { Text("Name") }) },
        confirmButton = { TextButton(onClick = { onName(name.value); onClose() }) { Text("OK") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
    )
}
