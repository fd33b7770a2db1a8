package iris.platform

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iris.data.MediaItem
import iris.protocol.KIND_VIDEO
import iris.ui.theme.IrisColors
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Desktop media: file pickers built on JFileChooser, image loading through
// ImageIO, and playback through mpv.

@Composable
fun MediaFilePicker(onPicked: (PickedFile?) -> Unit) {
    // Clicking opens the modal chooser right inside the click handler and passes its result
    // straight on, so onPicked gets null when the dialog is cancelled.
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text("Attach a file:", fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        Button(onClick = {
            onPicked(pickFile())
        }) { Text("Attach a file") }
    }
}

/**
 * Describes the chosen file where it lies, without copying it. The MIME type comes from the
 * extension alone, and the size is the file's length at the moment it was picked.
 */
private fun pickFile(): PickedFile? {
    val chooser = JFileChooser()
    // Any result other than APPROVE_OPTION, such as cancel or a dialog error, yields null.
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return null
    val f = chooser.selectedFile ?: return null
    return PickedFile(
        path = f.absolutePath,
        name = f.name,
        mime = guessMime(f.name),
        size = f.length(),
    )
}

/** [copyName] names the copy, so a channel icon's pick leaves the background's alone. */
@Composable
fun ImageFilePicker(copyName: String = "background", onPicked: (PickedFile?) -> Unit) {
    // Unlike MediaFilePicker, this copies the picked image into the app's theme folder, and the
    // returned PickedFile points at that copy. Its name and MIME type still come from the original
    // file name.
    Button(onClick = {
        val chooser = JFileChooser()
        chooser.fileFilter = FileNameExtensionFilter(
            "Images", "jpg", "jpeg", "png", "webp", "bmp", "gif",
        )
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            // A cancelled dialog reports null, so the caller can clear any pending state.
            onPicked(null)
            return@Button
        }
        val f = chooser.selectedFile ?: return@Button
        try {
            // Copy the picked image to ~/.iris/theme/<copyName>-<time>.<ext>.
            val dir = java.io.File(
                java.io.File(System.getProperty("user.home"), ".iris"),
                "theme",
            )
            // If the folder cannot be created, the copy below throws and the catch reports null.
            dir.mkdirs()
            // A name with no dot gets the extension "img". Case is folded, so "Photo.PNG" is
            // written as background-<time>.png.
            val ext = f.name.substringAfterLast('.', "img").lowercase()
            // Each pick gets a new path, so the new image shows at once; earlier copies are removed.
            val target = java.io.File(dir, "$copyName-${System.currentTimeMillis()}.$ext")
            // The copy is made before any old copies are removed, so a failed copy leaves the
            // previous image in place.
            f.copyTo(target, overwrite = true)
            // Deletes every other file in the folder whose name starts with copyName. The new
            // target is kept out by the comparison.
            dir.listFiles { g -> g.name.startsWith(copyName) && g != target }?.forEach { it.delete() }
            onPicked(
                PickedFile(
                    path = target.absolutePath,
                    name = f.name,
                    mime = guessMime(f.name),
                    size = target.length(),
                ),
            )
        } catch (_: Exception) {
            // Any I/O failure during copying or cleanup reports null instead of a partial result.
            onPicked(null)
        }
    }) { Text("Choose image…") }
}

/**
 * Only the text after the last dot counts, folded to lower case. "clip.MOV" gives video/quicktime,
 * while "a.tar.gz" and a name with no dot both fall to application/octet-stream.
 */
private fun guessMime(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
    "jpg", "jpeg" -> "image/jpeg"
    "png" -> "image/png"
    "webp" -> "image/webp"
    "bmp" -> "image/bmp"
    "gif" -> "image/gif"
    "mp3" -> "audio/mpeg"
    "m4a" -> "audio/mp4"
    "wav" -> "audio/wav"
    "ogg", "opus" -> "audio/ogg"
    "aac" -> "audio/aac"
    "flac" -> "audio/flac"
    "mp4" -> "video/mp4"
    "mov" -> "video/quicktime"
    "mkv" -> "video/x-matroska"
    "webm" -> "video/webm"
    "pdf" -> "application/pdf"
    "txt", "md" -> "text/plain"
    else -> "application/octet-stream"
}

// Returns ~/.iris/cache, creating it if needed.
fun mediaCacheBaseDir(): String =
    java.io.File(System.getProperty("user.home"), ".iris/cache").apply { mkdirs() }.absolutePath

/**
 * Decodes at full size on the IO dispatcher. A format ImageIO cannot read makes read return null,
 * and a missing or broken file throws; both end as null.
 */
suspend fun loadMediaImage(path: String): ImageBitmap? = withContext(Dispatchers.IO) {
    try {
        javax.imageio.ImageIO.read(java.io.File(path))?.toComposeImageBitmap()
    } catch (_: Exception) { null }
}

/**
 * Load an image file and downscale so neither dimension exceeds maxSize.
 */
suspend fun loadScaledImage(path: String, maxSize: Int): ImageBitmap? {
    return withContext(Dispatchers.IO) {
        try {
            val img = javax.imageio.ImageIO.read(java.io.File(path)) ?: return@withContext null
            // The longest side sets the scale, capped at 1, so images are only ever shrunk. With
            // maxSize 256, a 1024×512 image gives 0.25 and becomes 256×128; a 200×100 image gives
            // 1 and is returned as it is.
            val scale = (maxSize.toFloat() / maxOf(img.width, img.height)).coerceAtMost(1f)
            if (scale >= 1f) img.toComposeImageBitmap()
            else {
                // Truncating with a floor of 1 keeps thin images drawable. A 100×3000 image at
                // maxSize 64 gets a scale of about 0.0213 and comes out 2×64.
                val sw = (img.width * scale).toInt().coerceAtLeast(1)
                val sh = (img.height * scale).toInt().coerceAtLeast(1)
                // Drawing into an ARGB buffer keeps any transparency. The graphics context is
                // disposed after its single draw.
                val scaled = java.awt.image.BufferedImage(sw, sh, java.awt.image.BufferedImage.TYPE_INT_ARGB)
                val g = scaled.createGraphics()
                g.drawImage(img, 0, 0, sw, sh, null)
                g.dispose()
                scaled.toComposeImageBitmap()
            }
        } catch (_: Exception) { null }
    }
}

/**
 * Decode raw encoded image bytes (JPEG/PNG/etc.) into a scaled ImageBitmap.
 */
suspend fun decodeImageBytes(bytes: ByteArray, maxSize: Int): ImageBitmap? {
    return withContext(Dispatchers.IO) {
        try {
            // Uses the same scaling rule as loadScaledImage, but reads from an in-memory byte
            // array, so no file is touched.
            val img = javax.imageio.ImageIO.read(java.io.ByteArrayInputStream(bytes)) ?: return@withContext null
            val scale = (maxSize.toFloat() / maxOf(img.width, img.height)).coerceAtMost(1f)
            if (scale >= 1f) img.toComposeImageBitmap()
            else {
                val sw = (img.width * scale).toInt().coerceAtLeast(1)
                val sh = (img.height * scale).toInt().coerceAtLeast(1)
                val scaled = java.awt.image.BufferedImage(sw, sh, java.awt.image.BufferedImage.TYPE_INT_ARGB)
                val g = scaled.createGraphics()
                g.drawImage(img, 0, 0, sw, sh, null)
                g.dispose()
                scaled.toComposeImageBitmap()
            }
        } catch (_: Exception) { null }
    }
}

/** Read a bundled backdrop JPEG from resources. */
fun readBackdropBytes(id: String): ByteArray? {
    return try {
        // The path is absolute on the classpath, so id "dusk" looks up /backdrops/dusk.jpg. A
        // missing resource gives null, and use closes the stream after reading.
        PickedFile::class.java.getResourceAsStream("/backdrops/$id.jpg")?.use { it.readBytes() }
    } catch (_: Exception) { null }
}

/**
 * Read an image file, downscale to maxSize on its longest edge, and return
 * it as a Base64-encoded PNG string.
 */
suspend fun encodeImageAsBase64(path: String, maxSize: Int): String? {
    return withContext(Dispatchers.IO) {
        try {
            val img = javax.imageio.ImageIO.read(java.io.File(path)) ?: return@withContext null
            // Unlike loadScaledImage, this always redraws the image, even at scale 1. The output
            // is therefore a PNG re-encode of an ARGB copy, not the original bytes.
            val scale = (maxSize.toFloat() / maxOf(img.width, img.height)).coerceAtMost(1f)
            val sw = (img.width * scale).toInt().coerceAtLeast(1)
            val sh = (img.height * scale).toInt().coerceAtLeast(1)
            val scaled = java.awt.image.BufferedImage(sw, sh, java.awt.image.BufferedImage.TYPE_INT_ARGB)
            val g = scaled.createGraphics()
            g.drawImage(img, 0, 0, sw, sh, null)
            g.dispose()
            val baos = java.io.ByteArrayOutputStream()
            javax.imageio.ImageIO.write(scaled, "png", baos)
            java.util.Base64.getEncoder().encodeToString(baos.toByteArray())
        } catch (_: Exception) { null }
    }
}

/**
 * Decode a Base64 image string back into an ImageBitmap.
 */
suspend fun decodeBase64Image(base64: String): ImageBitmap? {
    return withContext(Dispatchers.IO) {
        try {
            // Malformed Base64 makes decode throw, which the catch turns into null. No scaling
            // happens here, so the size is whatever the encoder produced.
            val bytes = java.util.Base64.getDecoder().decode(base64)
            val img = javax.imageio.ImageIO.read(java.io.ByteArrayInputStream(bytes)) ?: return@withContext null
            img.toComposeImageBitmap()
        } catch (_: Exception) { null }
    }
}

/**
 * The checks run in a fixed order: a missing local file takes priority over a missing player. Only
 * when both checks pass does the kind choose between video and audio.
 */
@Composable
fun MediaPlayerView(media: MediaItem, modifier: Modifier) {
    val path = media.localPath
    // A null path and a path whose file is gone show the same placeholder, with the size in bytes.
    if (path == null || !java.io.File(path).exists()) {
        Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text("${media.kind}: ${media.filename} (${media.size} B) — not downloaded yet", fontSize = 12.sp)
        }
        return
    }
    if (!Mpv.available) {
        Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text("${media.kind}: ${media.filename} (${media.size} B) — playback unavailable (mpv not installed)", fontSize = 12.sp)
        }
        return
    }
    // Any kind other than KIND_VIDEO goes to the inline audio player.
    if (media.kind == KIND_VIDEO) {
        VideoPlayer(media, path)
    } else {
        AudioPlayer(media, path)
    }
}

@Composable
private fun AudioPlayer(media: MediaItem, path: String) {
    // Keyed on path, so a new path creates a new session, while recomposing with the same path
    // reuses the existing one.
    val session = remember(path) { MpvAudioSession(path) }
    // Starts paused with zero times until the first poll fills in real values.
    var paused by remember { mutableStateOf(true) }
    var position by remember { mutableStateOf(0.0) }
    var duration by remember { mutableStateOf(0.0) }
    var dragValue by remember { mutableStateOf(0f) }

    // Starts the session when it enters composition. If path changes, the effect for the old
    // session is disposed before the new one starts.
    DisposableEffect(session) {
        session.start()
        AudioPlayerDispose(session)
    }
    // Also keyed on session, so polling stops when the view leaves composition or the path
    // changes; the loop is cancelled at its delay.
    LaunchedEffect(session) {
        // Poll the playback state every 500 ms.
        while (true) {
            delay(500)
            // The UI shows state that can be up to about half a second old. The button label
            // follows the polled pause flag, not the last click.
            val (p, d, pause) = session.poll()
            position = p
            duration = d
            paused = pause
        }
    }

    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(IrisColors.panel)
            .padding(10.dp),
    ) {
        Text(media.filename, fontSize = 12.sp, maxLines = 1)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Sends the opposite of the last polled state, so the icon changes only after the next
            // poll.
            IconButton(onClick = { session.setPaused(!paused) }) {
                Text(if (paused) "▶" else "⏸", fontSize = 16.sp)
            }
            // A zero duration, as before the first poll, gives fraction 0 and disables the slider,
            // which avoids dividing by zero. Otherwise 30 s of 120 s gives 0.25.
            val fraction = if (duration > 0) (position / duration).coerceIn(0.0, 1.0).toFloat() else 0f
            // Seeking waits until the drag finishes: releasing at 0.5 with a 240 s duration seeks
            // to 120.0 s.
            Slider(
                value = fraction,
                onValueChange = { dragValue = it },
                onValueChangeFinished = {
                    if (duration > 0) session.seekTo(dragValue * duration)
                },
                enabled = duration > 0,
                modifier = Modifier.weight(1f),
            )
            Text(
                "${position.fmtTime()} / ${duration.fmtTime()}",
                color = IrisColors.textDim,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Tracks at most one mpv process per view. The Close button appears only while a process is being
 * tracked.
 */
@Composable
private fun VideoPlayer(media: MediaItem, path: String) {
    // Video opens in a separate mpv window with its own controls.

    var process by remember { mutableStateOf<java.lang.Process?>(null) }
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(IrisColors.panel)
            .padding(10.dp),
    ) {
        Text(media.filename, fontSize = 12.sp, maxLines = 1)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = {
                try {
                    // Closes any earlier window from this view before opening a new one, so
                    // repeated clicks do not stack windows.
                    process?.destroy()
                    // stderr is merged into stdout, which nothing reads, so it is discarded rather
                    // than left to fill a pipe and stall mpv.
                    process = ProcessBuilder("mpv", path)
                        .redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .start()
                } catch (_: Exception) {
                }
            }) { Text("Play video") }
            if (process != null) {
                Spacer(Modifier.height(0.dp).padding(start = 8.dp))
                // Destroys the process and clears the state, which hides this button on the next
                // recomposition.
                TextButton(onClick = {
                    process?.destroy()
                    process = null
                }) { Text("Close") }
            }
        }
    }
}

/**
 * Floors to whole seconds and shows minutes and two-digit seconds, with no hour field. For
 * example, 125.7 gives "2:05", 3725.0 gives "62:05", and a negative value gives "0:00".
 */
private fun Double.fmtTime(): String {
    val total = this.coerceAtLeast(0.0).toLong()
    return "%d:%02d".format(total / 60, total % 60)
}

/**
 * Hands the file to the system's default opener, chosen from os.name. The call returns at once
 * without waiting, and any launch failure is swallowed.
 */
fun openDocument(path: String, mime: String) {
    try {
        val os = System.getProperty("os.name").lowercase()
        // The "mac" test runs first. Windows names contain "win", and anything else is treated as
        // a desktop that uses xdg-open.
        if (os.contains("mac")) {
            ProcessBuilder("open", path).start()
        } else if (os.contains("win")) {
            ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", path).start()
        } else {
            ProcessBuilder("xdg-open", path).start()
        }
    } catch (_: Exception) {}
}
