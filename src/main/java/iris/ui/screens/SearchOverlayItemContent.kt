/*
 * Renders the search hit at a given lazy-list index as a row, with the row's tap wired to the jump
 * callback for that hit.
 */
package iris.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import iris.protocol.SearchHit
import iris.state.IrisController

internal class SearchOverlayItemContent(
    private val items: List<SearchHit>,
    private val controller: IrisController,
    private val onJump: (SearchHit) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(
        index: Int,
    ) {
        // The index must be within items, or the lookup throws.
        val hit = items[index]
        // Keyed on onJump and hit, so the same tap lambda is reused until either one changes.
        val tapAction: () -> Unit = remember(onJump, hit) {
            JumpToHitAction(onJump, hit)
        }
        SearchHitRow(
            hit,
            controller.channels,
            tapAction,
        )
    }
}
