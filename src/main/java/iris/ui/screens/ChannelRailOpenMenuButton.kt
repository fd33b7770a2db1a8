/*
 * A no-argument callback that writes true into the shared menuOpen state it holds.
 */
package iris.ui.screens

import androidx.compose.runtime.MutableState

internal class ChannelRailOpenMenuButton(
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = true
    }
}
