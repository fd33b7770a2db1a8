package iris.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

import iris.platform.decodeImageBytes
import iris.platform.loadScaledImage
import iris.platform.readBackdropBytes

/**
 * Iris's single dark color scheme. There is no light variant: [IrisTheme] always uses [IrisDark].
 */
private val IrisDark = darkColorScheme(
    primary = IrisColors.primary,
    onPrimary = Color.White,
    background = IrisColors.background,
    onBackground = IrisColors.onBackground,
    surface = IrisColors.surface,
    onSurface = IrisColors.onSurface,
    onSurfaceVariant = IrisColors.textDim,
    error = IrisColors.statusRed,
)

/** The local-user theme; defaults to a [UserTheme] with its default values. */
val LocalUserTheme = staticCompositionLocalOf { UserTheme() }

/**
 * The app's theme: composes [MaterialTheme] with the [IrisDark] color scheme around [content].
 */
@Composable
fun IrisTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = IrisDark) {
        content()
    }
}

/** A stable avatar color from a sender name — the name's hash picks the HSV hue. */
fun avatarColor(name: String): Color {
    // Masking the sign bit keeps a negative hashCode non-negative, so the hue is always 0..359; a
    // hash of -1 becomes 0x7fffffff, which gives 2147483647 % 360 = 127.
    val hue = (name.hashCode() and 0x7fffffff) % 360
    return Color.hsv(hue.toFloat(), 0.5f, 0.75f)
}

/**
 * Text color for a surface of any hue: dark ink on a light surface and white on a dark one,
 * picked by luminance.
 */
fun Color.contrastText(): Color {
    // The weighted sum stays in 0..1. The default user bubble 0xFF4F7CFF gives about 0.49, so its
    // text is white.
    val luminance = 0.299f * red + 0.587f * green + 0.114f * blue
    return if (luminance > 0.6f) Color(0xFF1B1E28) else Color.White
}

/**
 * The user's chosen wallpaper bitmap, downsampled to 2048 — read from the bundled backdrop
 * when the path names one, otherwise loaded from the path — or null when no image is wanted
 * (non-image mode, or no path).
 */
@Composable
fun rememberBackgroundImage(theme: UserTheme): ImageBitmap? {
    val path = theme.backgroundImagePath
    val wantImage = theme.backgroundMode == BackgroundMode.Image && !path.isNullOrBlank()
    // Starts null, so the first frames return null until the load finishes.
    var image by remember { mutableStateOf<ImageBitmap?>(null) }
    // A change of either key cancels any running load and starts a new one.
    LaunchedEffect(wantImage, path) {
        image = if (!wantImage) {
            null
        } else {
            val bytes = Backdrop.fromPath(path)?.let { readBackdropBytes(it.id) }
            // The path is non-null here because wantImage requires it.
            if (bytes != null) decodeImageBytes(bytes, 2048) else loadScaledImage(path!!, 2048)
        }
    }
    return image
}
