/*
 * Adds a modifier that calls a callback on each secondary-button press and ignores every other
 * pointer event.
 */
package iris.ui

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.rightClick(onRightClick: () -> Unit): Modifier =
    this.pointerInput(Unit) {
        awaitPointerEventScope {
            // The loop ends only when the pointerInput coroutine is cancelled, which happens when
            // the modifier leaves composition.
            while (true) {
                val event = awaitPointerEvent()
                // The event is never consumed, so other handlers still receive the press.
                if (event.type == PointerEventType.Press && event.button == PointerButton.Secondary) {
                    onRightClick()
                }
            }
        }
    }
