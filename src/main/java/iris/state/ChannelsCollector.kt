/*
 * Saves each channel list the flow emits into the controller's chat database, one write per
 * emission.
 */
package iris.state

import iris.protocol.ChannelInfo
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelsCollector(
    private val controller: IrisController,
) : FlowCollector<List<ChannelInfo>> {
    override suspend fun emit(value: List<ChannelInfo>) {
        controller.chatDb.saveChannels(value)
    }
}
