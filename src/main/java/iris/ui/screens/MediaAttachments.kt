/*
 * Renders a message's media list by dispatching each item on its kind: audio and video go to the
 * platform player view, images to MediaImage, and anything else to MediaFileRow. MediaImage loads
 * the bitmap asynchronously, keyed on the local path. It falls back to the file row until it has
 * both a path and a decoded bitmap, so the file row also serves as the not-yet-downloaded view.
 * Clicks hand the local path and mime type to openDocument, and items without a local path are not
 * clickable.
 */
package iris.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iris.data.MediaItem
import iris.platform.MediaPlayerView
import iris.platform.loadMediaImage
import iris.platform.openDocument
import iris.protocol.KIND_AUDIO
import iris.protocol.KIND_IMAGE
import iris.protocol.KIND_VIDEO

/**
 * A message's media: images shown from their pulled file (a click opens them), audio and video in
 * the mpv player row, anything else a row that opens with the desktop's opener.
 */
@Composable
fun MediaAttachments(media: List<MediaItem>, ink: Color) {
    // An empty list returns before the Column is emitted, so messages without media gain no extra
    // bottom padding.
    if (media.isEmpty()) return
    Column(Modifier.padding(bottom = 6.dp)) {
        for (m in media) {
            when (m.kind) {
                KIND_AUDIO, KIND_VIDEO -> MediaPlayerView(m, Modifier.padding(vertical = 2.dp))
                KIND_IMAGE -> MediaImage(m, ink)
                else -> MediaFileRow(m, ink)
            }
        }
    }
}

@Composable
private fun MediaImage(m: MediaItem, ink: Color) {
    val path = m.localPath
    // Keying on path resets the bitmap to null whenever the path changes, for example from null to
    // a pulled file, so an image decoded for an earlier path is never shown.
    var image by remember(path) { mutableStateOf<ImageBitmap?>(null) }
    // The effect restarts on each new path. A null path starts no load, so the file row stays.
    LaunchedEffect(path) { if (path != null) image = loadMediaImage(path) }
    // Until the image is pulled and decoded it shows as a file row.
    val bitmap = image
    // The delegated state is read into a plain local above so that it can be smart-cast to
    // non-null here. The early return draws the file row in place of the image.
    if (path == null || bitmap == null) return MediaFileRow(m, ink)
    // Wide images are capped at 320dp and drawn with rounded corners; a click opens the pulled
    // file.
    Image(
        bitmap, m.filename,
        Modifier.padding(vertical = 2.dp).widthIn(max = 320.dp).clip(RoundedCornerShape(10.dp))
            .clickable { openDocument(path, m.mime) },
    )
}

@Composable
private fun MediaFileRow(m: MediaItem, ink: Color) {
    val path = m.localPath
    // The click handler is attached only when a local path exists; otherwise an empty Modifier is
    // chained in.
    Row(
        Modifier.padding(vertical = 2.dp).then(if (path != null) Modifier.clickable { openDocument(path, m.mime) } else Modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Description, null, Modifier.size(18.dp), tint = ink.copy(alpha = 0.7f))
        Spacer(Modifier.width(6.dp))
        // The size is printed as a raw byte count, so an item of size 2048 shows "(2048 B)".
        // Without a local path, the row adds "not downloaded yet".
        Text(
            if (path == null) "${m.filename} (${m.size} B) — not downloaded yet" else "${m.filename} (${m.size} B)",
            color = ink, fontSize = 13.sp,
        )
    }
}
