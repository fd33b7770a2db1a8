/*
 * Runs an animated scroll of the given lazy list to its bottom as a suspend block, leaving the
 * scope unused.
 */
package iris.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToBottomOnVisible(
    private val listState: LazyListState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scrollToBottom(listState, animate = true)
    }
}
