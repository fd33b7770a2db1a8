/*
 * Renders a scrolling dialog whose switches, chips, sliders and swatch rows read each setting from
 * the controller's state flows and write back through its setters. The shown value is therefore
 * whatever the flow holds after a setter runs. The only local state is confirmForget, which opens
 * a second dialog before controller.forget is called. Picking a background color, a bundled
 * backdrop or an image file first switches the background mode and then stores the value, so the
 * choice takes effect in one step.
 */
package iris.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import iris.platform.ImageFilePicker
import iris.state.IrisController
import iris.state.ToolDetail
import iris.ui.theme.Backdrop
import iris.ui.theme.BackgroundMode
import iris.ui.theme.IrisColors
import iris.util.STREAM_SMOOTHNESS_MAX
import iris.util.STREAM_SMOOTHNESS_MIN

/** Swatches offered for each [PickerTarget] (ARGB). */
private val SWATCHES = listOf(
    0xFF4F7CFF, 0xFF2A2E3B, 0xFF1B1E28, 0xFF7E57C2, 0xFF26A69A, 0xFFEF6C00, 0xFFC2185B, 0xFF37474F,
).map { it.toInt() }

/** The settings dialog: each control calls its IrisController setter, which applies and stores it at once. */
@Composable
fun SettingsPanel(controller: IrisController, onClose: () -> Unit) {
    // Each collectAsState recomposes the dialog when the controller's flow changes, so every
    // control reflects the stored value rather than a copy held here.
    val threads by controller.threadsEnabled.collectAsState()
    val streaming by controller.streamingEnabled.collectAsState()
    val autoCollapse by controller.reasoningAutoCollapse.collectAsState()
    val footer by controller.runtimeFooterEnabled.collectAsState()
    val footerFields by controller.runtimeFooterFields.collectAsState()
    val toolDetail by controller.toolDetail.collectAsState()
    val smoothness by controller.streamSmoothness.collectAsState()
    val fontScale by controller.fontSizeScale.collectAsState()
    val theme by controller.theme.collectAsState()
    // remember keeps this flag across recompositions only; it starts false each time the panel
    // enters composition.
    var confirmForget by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Settings") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The toggles pass no value: each controller method flips the current setting, and
                // Toggle discards the Boolean the Switch offers.
                Toggle("Threads", threads) { controller.toggleThreads() }
                Toggle("Streaming", streaming) { controller.toggleStreaming() }
                Toggle("Auto-collapse reasoning", autoCollapse) { controller.toggleReasoningAutoCollapse() }
                Toggle("Runtime footer", footer) { controller.toggleRuntimeFooter() }
                // One switch per key in RUNTIME_FIELD_KEYS; a key shows as on when footerFields
                // contains it, and tapping it toggles just that key.
                for (key in IrisController.RUNTIME_FIELD_KEYS) {
                    Toggle("Footer: $key", key in footerFields) { controller.toggleRuntimeField(key) }
                }
                Text("Tool detail", color = IrisColors.textMuted)
                Row {
                    for (d in ToolDetail.entries) {
                        // The chip label is the enum name lowercased with its first letter raised,
                        // e.g. TRUNCATED shows as "Truncated"; the chip for the current toolDetail
                        // is selected.
                        Choice(d.name.lowercase().replaceFirstChar { it.uppercase() }, d == toolDetail) { controller.setToolDetail(d) }
                    }
                }
                Text("Stream smoothness", color = IrisColors.textMuted)
                // The setter is called on every drag step with the new float, which the Slider
                // keeps inside the STREAM_SMOOTHNESS_MIN..MAX range.
                Slider(smoothness, controller::setStreamSmoothness, valueRange = STREAM_SMOOTHNESS_MIN..STREAM_SMOOTHNESS_MAX)
                Text("Font size", color = IrisColors.textMuted)
                Slider(fontScale, controller::setFontSizeScale,
                    valueRange = IrisController.FONT_SCALE_MIN..IrisController.FONT_SCALE_MAX)
                // The when below is exhaustive over PickerTarget, so a new target needs both a
                // label and current value here and a setter branch in the click handler.
                for (target in PickerTarget.entries) {
                    val (label, current) = when (target) {
                        PickerTarget.UserBubble -> "Your bubble" to theme.userBubbleColor
                        PickerTarget.AgentBubble -> "Agent bubble" to theme.agentBubbleColor
                        PickerTarget.Background -> "Background color" to theme.backgroundColor
                    }
                    Text(label, color = IrisColors.textMuted)
                    Row {
                        for (argb in SWATCHES) {
                            // Each swatch is a 28dp circle: the 2dp ring is white only for the
                            // color equal to the target's current value, and the inner 3dp padding
                            // leaves a gap between ring and fill.
                            Box(
                                Modifier.padding(4.dp).size(28.dp)
                                    .border(2.dp, if (argb == current) Color.White else Color.Transparent, CircleShape)
                                    .padding(3.dp).background(Color(argb), CircleShape)
                                    .clickable {
                                        when (target) {
                                            PickerTarget.UserBubble -> controller.setUserBubbleColor(argb)
                                            PickerTarget.AgentBubble -> controller.setAgentBubbleColor(argb)
                                            // A background color shows only in color mode.
                                            PickerTarget.Background -> {
                                                // The mode is set before the color, so choosing a
                                                // swatch while an image backdrop is active switches
                                                // away from the image.
                                                controller.setBackgroundMode(BackgroundMode.Color)
                                                controller.setBackgroundColor(argb)
                                            }
                                        }
                                    },
                            )
                        }
                    }
                }
                Text("Background", color = IrisColors.textMuted)
                Row {
                    for (mode in BackgroundMode.entries) {
                        // Background mode chips use the raw enum name as their label.
                        Choice(mode.name, mode == theme.backgroundMode) { controller.setBackgroundMode(mode) }
                    }
                }
                // FlowRow wraps the backdrop chips onto further lines when they do not fit one
                // row.
                FlowRow {
                    for (b in Backdrop.ALL) {
                        // A backdrop chip is selected only in Image mode and only when the stored
                        // path equals that backdrop's path, so a picked file selects none of them.
                        Choice(b.name, theme.backgroundMode == BackgroundMode.Image && theme.backgroundImagePath == b.path) {
                            controller.setBackgroundMode(BackgroundMode.Image)
                            controller.setBackgroundImagePath(b.path)
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null result changes nothing; otherwise the mode goes to Image and the
                    // picked file's path is stored.
                    ImageFilePicker { picked ->
                        if (picked != null) {
                            controller.setBackgroundMode(BackgroundMode.Image)
                            controller.setBackgroundImagePath(picked.path)
                        }
                    }
                    TextButton(onClick = controller::removeBackgroundImage) { Text("Remove image") }
                    TextButton(onClick = controller::resetTheme) { Text("Reset theme") }
                }
                // This only opens the confirmation dialog; nothing is removed until Forget is
                // pressed there.
                TextButton(onClick = { confirmForget = true }) { Text("Forget this gateway", color = IrisColors.statusRed) }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } },
    )

    // The confirmation is a separate dialog composed after the settings dialog; confirming clears
    // the flag and closes the panel before forget runs.
    if (confirmForget) {
        AlertDialog(
            onDismissRequest = { confirmForget = false },
            title = { Text("Forget this gateway?") },
            text = { Text("The pairing, its tokens and the cached chats are removed from this device.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmForget = false
                    onClose()
                    // The client ends Disconnected, so the connect screen shows.
                    controller.forget()
                }) { Text("Forget", color = IrisColors.statusRed) }
            },
            dismissButton = { TextButton(onClick = { confirmForget = false }) { Text("Cancel") } },
        )
    }
}

@Composable
private fun Toggle(label: String, checked: Boolean, onToggle: () -> Unit) {
    // The label takes all remaining width through weight(1f), which pushes the switch to the row's
    // end.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = IrisColors.textBright)
        Switch(checked, { onToggle() })
    }
}

@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // FilterChip is given the selected state, click handler and label positionally, with 6dp end
    // padding between neighbouring chips.
    FilterChip(selected, onClick, { Text(label) }, Modifier.padding(end = 6.dp))
}
