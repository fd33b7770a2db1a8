/*
 * Holds one observable preview slot: show replaces whatever artifact is current, hide empties it,
 * and composables reading current recompose on each change.
 */
package iris.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

object ArtifactPreview {
    private val _current = mutableStateOf<ArtifactPreviewData?>(null)
    val current: State<ArtifactPreviewData?> = _current

    fun show(html: String, title: String?) {
        _current.value = ArtifactPreviewData(html, title)
    }

    fun hide() {
        _current.value = null
    }
}
