/*
 * A no-argument callback that passes its stored channel to the onDelete handler when invoked.
 */
package iris.ui.screens

import iris.protocol.ChannelInfo

internal class ChannelRailDeleteAction(
    private val onDelete: (ChannelInfo) -> Unit,
    private val ch: ChannelInfo,
) : () -> Unit {
    override fun invoke() {
        onDelete(ch)
    }
}
