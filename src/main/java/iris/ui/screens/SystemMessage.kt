/*
 * Draws only the item's text, ignoring its other fields, in the small body style and muted color.
 */
package iris.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import iris.data.MessageItem
import iris.ui.theme.IrisColors

/** A status line from the app itself, centred and without a bubble. */
@Composable
fun SystemMessage(item: MessageItem) {
    // fillMaxWidth lets TextAlign.Center centre the text across the row instead of within the
    // text's own width.
    Text(
        item.text, Modifier.fillMaxWidth().padding(vertical = 6.dp),
        color = IrisColors.textMuted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall,
    )
}
