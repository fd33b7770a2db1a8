/*
 * Stops the given MpvAudioSession when Compose disposes the effect.
 */
package iris.platform

import androidx.compose.runtime.DisposableEffectResult

class AudioPlayerDispose(
    private val session: MpvAudioSession,
) : DisposableEffectResult {
    override fun dispose() {
        session.stop()
    }
}
