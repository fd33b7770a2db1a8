/*
 * Click handler that copies a chat message's text by passing it, the clipboard and the toast state
 * to copyText.
 */
package iris.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import iris.data.ChatItem
import iris.data.MessageItem

internal class CopyTextAction(
    private val item: ChatItem,
    private val clipboard: ClipboardManager,
    private val toastMessage: MutableState<String?>
) : () -> Unit {
    /**
     * The item must be a MessageItem, because it is cast before its text is read.
     */
    override fun invoke() = copyText(clipboard, toastMessage, (item as MessageItem).text)
}
