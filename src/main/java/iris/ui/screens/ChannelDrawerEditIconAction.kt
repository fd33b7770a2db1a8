/*
 * A no-argument callback that passes its stored channel to the onEditIcon handler when invoked.
 */
package iris.ui.screens

import iris.protocol.ChannelInfo

internal class ChannelDrawerEditIconAction(
    private val onEditIcon: (ChannelInfo) -> Unit,
    private val ch: ChannelInfo,
) : () -> Unit {
    override fun invoke() {
        onEditIcon(ch)
    }
}
