/*
 * Turns gateway state changes into controller updates. On Connected it marks the gateway online,
 * saves push settings, syncs the listener, applies deep links and requests commands. On a
 * Reconnecting that follows Connected, it ends interrupted chat and clears the version.
 */
package iris.state

import iris.net.GatewayClient
import iris.platform.syncNtfyListener
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector for gateway status changes.
 */
internal class IrisControllerStatusCollector(
    private val controller: IrisController,
) : FlowCollector<GatewayClient.State> {
    /**
     * Last state seen, so repeated Reconnecting retries are handled only once.
     */
    private var prevState: GatewayClient.State? = null

    override suspend fun emit(value: GatewayClient.State) {
        // Read before overwriting, since the Reconnecting branch compares against the earlier
        // state.
        val prev = prevState
        prevState = value
        when (value) {
            is GatewayClient.State.Connected -> {
                controller._gatewayStatus.value = "online"
                controller.lastPushedCursor = value.lastPushedCursor
                // A blank server from the gateway keeps the stored one.
                if (value.caps.pushNtfyServer.isNotBlank()) controller.store.ntfyServer = value.caps.pushNtfyServer
                controller.store.pushBackend = value.caps.push
                syncNtfyListener(value.caps.push)
                controller.applyDeepLink()
                controller.requestCommandsCatalog()
                // Restart announcement
                if (controller.restartAnnounced) {
                    // Cleared first, so the message is posted once per restart.
                    controller.restartAnnounced = false
                    controller.chat.addSystemMessage(controller.homeChannel.value, GATEWAY_ONLINE_MSG)
                }
            }
            is GatewayClient.State.Reconnecting -> if (prev is GatewayClient.State.Connected) {
                controller.chat.finalizeInterrupted()
                controller._gatewayVersion.value = ""
            }
            else -> {}
        }
    }
}
