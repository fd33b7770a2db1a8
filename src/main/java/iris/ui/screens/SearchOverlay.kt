/*
 * A full-screen search view. Results, the searching flag and the last query come from controller
 * flows, while the typed query and the chosen scope live in local remembered state. Enter or the
 * search button calls controller.search with arguments that depend on the scope. Changing the
 * scope runs the search again only if a query has already been run. Each way of closing goes
 * through close, which clears the controller's search before calling onClose. A picked hit opens
 * its thread or channel and then closes.
 */
package iris.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import iris.protocol.SearchHit
import iris.state.IrisController
import iris.ui.theme.IrisColors

/**
 * Search over the chat: a query, its scope (this chat, this topic, all), the spinner while the
 * gateway searches, and the hits. A hit opens its lane; closing clears the search.
 */
@Composable
fun SearchOverlay(controller: IrisController, onClose: () -> Unit) {
    val lane by controller.chat.currentLane.collectAsState()
    val hits by controller.searchResults.collectAsState()
    val searching by controller.searching.collectAsState()
    val lastQuery by controller.lastQuery.collectAsState()
    // This is re-parsed on every recomposition, so run always searches within the lane open at the
    // moment it is called.
    val (chatId, threadId) = controller.chat.parseLane(lane)
    // These are remembered without keys, so the query and scope start over each time the overlay
    // enters composition.
    val query = remember { mutableStateOf("") }
    val scope = remember { mutableStateOf("chat") }
    val focus = remember { FocusRequester() }
    val close = {
        controller.clearSearch()
        onClose()
    }
    // "chat" passes the chat id, "thread" also passes the thread id, and "all" (or any other
    // value) searches with the query alone.
    val run = {
        when (scope.value) {
            "chat" -> controller.search(query.value, "chat", chatId)
            "thread" -> controller.search(query.value, "thread", chatId, threadId)
            else -> controller.search(query.value)
        }
    }
    // This opens the hit's thread when it has one, otherwise its channel, then closes. Remembering
    // it by controller keeps the lambda stable, so content below is rebuilt when hits change
    // rather than on every recomposition.
    val onJump: (SearchHit) -> Unit = remember(controller) {
        { hit ->
            if (hit.threadId != null) controller.openThread(hit.chatId, hit.threadId) else controller.openChannel(hit.chatId)
            close()
        }
    }
    // The hits, controller and jump action are bundled once per hits list; each row of the list
    // draws through this object.
    val content = remember(hits, onJump) { SearchOverlayItemContent(hits, controller, onJump) }
    // Focus is requested once, after the first composition has attached the requester to the
    // field, so typing goes straight into the query.
    LaunchedEffect(Unit) { focus.requestFocus() }

    Surface(Modifier.fillMaxSize(), color = IrisColors.background) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = close) { Icon(Icons.Filled.Close, "Close search", tint = IrisColors.textSecondary) }
                OutlinedTextField(
                    query.value, { query.value = it },
                    Modifier.weight(1f).focusRequester(focus).onPreviewKeyEvent {
                        // Only key-down events are handled. Otherwise the down and up events of
                        // one press would each run or close.
                        if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        when (it.key) {
                            // Returning true consumes Enter and Escape so the text field does not
                            // also act on them; every other key passes through.
                            Key.Enter, Key.NumPadEnter -> { run(); true }
                            Key.Escape -> { close(); true }
                            else -> false
                        }
                    },
                    placeholder = { Text("Search messages") }, singleLine = true,
                )
                IconButton(onClick = { run() }) { Icon(Icons.Filled.Search, "Search", tint = IrisColors.primary) }
            }
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                for ((value, label) in listOf("chat" to "This chat", "thread" to "This topic", "all" to "All")) {
                    FilterChip(
                        scope.value == value,
                        {
                            // run reads query.value, the text in the field now, so an edited but
                            // unsubmitted query is the one that gets searched.
                            scope.value = value
                            // A changed scope searches again for the query already asked.
                            if (lastQuery.isNotEmpty()) run()
                        },
                        { Text(label) },
                        Modifier.padding(end = 8.dp),
                        // A topic can only be searched from a topic.
                        enabled = value != "thread" || threadId != null,
                    )
                }
                // The spinner sits beside the scope chips for as long as the controller reports
                // searching.
                if (searching) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The empty message appears only after a query has been run and finished with no
                // hits. Before any search the area stays blank, and the empty LazyColumn is still
                // drawn above it.
                if (hits.isEmpty() && lastQuery.isNotEmpty() && !searching) {
                    Text("No messages found", Modifier.padding(16.dp), color = IrisColors.textMuted)
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are requested by index, and with(content) brings its Item into scope
                    // for each one.
                    items(hits.size) { with(content) { Item(it) } }
                }
            }
        }
    }
}
