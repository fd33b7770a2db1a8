/*
 * Reacts to each emitted flag: false saves the cursor right away, true may mark the current lane
 * read.
 */
package iris.state

import kotlinx.coroutines.flow.FlowCollector

internal class ForegroundCollector(
    private val controller: IrisController,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) controller.persistCursorNow()
        // A lane is marked read only when it is already scrolled to the bottom.
        if (value && controller.currentLaneAtBottom) {
            controller.markCurrentLaneRead()
        }
    }
}
