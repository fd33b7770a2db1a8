/*
 * A flow collector that writes each emitted Boolean into the isAtBottom state, so that state holds
 * the most recent emission.
 */
package iris.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class ChatScreenBottomCollector(
    private val isAtBottom: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        isAtBottom.value = value
    }
}
