/*
 * A no-argument callback that passes its stored channel to the onOpen handler when invoked.
 */
package iris.ui.screens

import iris.protocol.ChannelInfo

internal class ChannelRailOpenChannelAction(
    private val onOpen: (ChannelInfo) -> Unit,
    private val ch: ChannelInfo,
) : () -> Unit {
    override fun invoke() {
        onOpen(ch)
    }
}
