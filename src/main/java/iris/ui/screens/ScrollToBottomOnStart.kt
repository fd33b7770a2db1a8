/*
 * Suspend block that scrolls the given lazy list to its bottom with animation; its scope argument
 * is unused.
 */
package iris.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToBottomOnStart(
    private val listState: LazyListState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scrollToBottom(listState, animate = true)
    }
}
