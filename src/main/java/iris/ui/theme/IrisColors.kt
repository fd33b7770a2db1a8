/*
 * Holds the fixed opaque ARGB colors of a dark palette for backgrounds, text, panels, selection
 * and status.
 */
package iris.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * App color palette.
 */
object IrisColors {
    val background = Color(0xFF1B1E28)
    val surface = Color(0xFF222634)
    /**
     * Both content colors share one value.
     */
    val onBackground = Color(0xFFE8EAF0)
    val onSurface = Color(0xFFE8EAF0)

    val primary = Color(0xFF4F7CFF)

    /**
     * Text shades run from brightest to dimmest down this list.
     */
    val textBright = Color(0xFFD7DBE5)
    val textTertiary = Color(0xFFC7CCD8)
    val textSecondary = Color(0xFFB9C0D0)
    val textMuted = Color(0xFF9AA3B5)
    val textDim = Color(0xFF8A93A6)

    val bubbleCommentary = Color(0xFF23262F)

    val panel = Color(0xFF20242E)
    val chip = Color(0xFF2A2E3B)
    val chipSelected = Color(0xFF2A3550)
    val rowSelected = Color(0xFF232838)
    /**
     * The divider matches chip, 0xFF2A2E3B.
     */
    val divider = Color(0xFF2A2E3B)

    val statusAmber = Color(0xFFFFC107)
    val statusGreen = Color(0xFF4CAF50)
    val statusRed = Color(0xFFF44336)
    val errorText = Color(0xFFFF8A80)
}
