/*
 * Animates a shared alpha Animatable up to 1f as a suspend block; the coroutine scope it is given
 * goes unused.
 */
package iris.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

internal class AnimateAlphaIn(
    private val alpha: Animatable<Float, AnimationVector1D>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the 150 ms tween finishes or is interrupted.
        alpha.animateTo(1f, animationSpec = tween(durationMillis = 150))
    }
}
