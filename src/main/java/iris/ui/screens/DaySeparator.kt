/*
 * Lays out a rule, a small dim label and a second rule in one full-width row, used to mark the day
 * between messages.
 */
package iris.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import iris.ui.theme.IrisColors

/** The day's label between two rules. */
@Composable
fun DaySeparator(label: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Both dividers carry weight 1f, so they split the width the label leaves equally and keep
        // the label centred.
        HorizontalDivider(Modifier.weight(1f), color = IrisColors.divider)
        Text(label, Modifier.padding(horizontal = 12.dp), color = IrisColors.textDim, style = MaterialTheme.typography.labelSmall)
        HorizontalDivider(Modifier.weight(1f), color = IrisColors.divider)
    }
}
