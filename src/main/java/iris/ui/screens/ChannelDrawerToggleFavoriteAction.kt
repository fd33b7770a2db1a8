/*
 * A no-argument callback that passes its stored channel to the onToggleFavorite handler each time
 * it is invoked.
 */
package iris.ui.screens

import iris.protocol.ChannelInfo

internal class ChannelDrawerToggleFavoriteAction(
    private val onToggleFavorite: (ChannelInfo) -> Unit,
    private val ch: ChannelInfo,
) : () -> Unit {
    override fun invoke() {
        onToggleFavorite(ch)
    }
}
