/*
 * A no-argument callback that passes its stored channel to the onToggleAutomation handler each
 * time it is invoked.
 */
package iris.ui.screens

import iris.protocol.ChannelInfo

internal class ChannelDrawerToggleAutomationAction(
    private val onToggleAutomation: (ChannelInfo) -> Unit,
    private val ch: ChannelInfo,
) : () -> Unit {
    override fun invoke() {
        onToggleAutomation(ch)
    }
}
