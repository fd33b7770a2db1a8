/*
 * A no-argument callback that writes false into the shared menuOpen state it holds.
 */
package iris.ui.screens

import androidx.compose.runtime.MutableState

internal class ChannelRailCloseMenu(
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
    }
}
