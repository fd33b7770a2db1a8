/*
 * A no-argument callback that passes its stored channel to the onRename handler when invoked.
 */
package iris.ui.screens

import iris.protocol.ChannelInfo

internal class ChannelDrawerRenameAction(
    private val onRename: (ChannelInfo) -> Unit,
    private val ch: ChannelInfo,
) : () -> Unit {
    override fun invoke() {
        onRename(ch)
    }
}
