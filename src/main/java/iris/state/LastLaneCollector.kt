/*
 * Saves each emitted lane string under the last-lane meta key, so later emissions overwrite it.
 */
package iris.state

import kotlinx.coroutines.flow.FlowCollector

internal class LastLaneCollector(
    private val controller: IrisController,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        controller.chatDb.metaPut(IrisController.META_LAST_LANE, value)
    }
}
