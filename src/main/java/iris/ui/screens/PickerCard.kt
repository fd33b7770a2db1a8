/*
 * Renders a picker item as a titled card with one button per choice in a wrapping row. The item's
 * selected value decides the look: while it is null, every choice is an enabled outlined button
 * that reports its value through onPick. Once it is set, the matching choice becomes a filled
 * button with no action and the rest are disabled. A selected value that matches no choice leaves
 * every button disabled. The card keeps no state, so the look changes only when the caller passes
 * an updated item.
 */
package iris.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import iris.data.PickerItem
import iris.ui.theme.IrisColors

/** The picker's choices as buttons; once one is chosen it is shown filled and the rest are off. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PickerCard(item: PickerItem, onPick: (String) -> Unit) {
    Surface(
        Modifier.fillMaxWidth().padding(start = 36.dp, top = 4.dp, bottom = 4.dp),
        shape = RoundedCornerShape(12.dp), color = IrisColors.panel,
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(item.title, color = IrisColors.textBright)
            // FlowRow moves choices onto further lines when they no longer fit the card's width.
            FlowRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (choice in item.choices) {
                    val enabled = item.selected == null
                    if (choice.value == item.selected) {
                        Button(onClick = {}) { Text(choice.label) }
                    } else {
                        OutlinedButton(onClick = { onPick(choice.value) }, enabled = enabled) { Text(choice.label) }
                    }
                }
            }
        }
    }
}
