package iris.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The user's custom chat theme, immutable — bubble and background colors as ARGB ints plus the
 * backdrop mode and image path.
 */
data class UserTheme(
    val userBubbleColor: Int = DEFAULT_USER_BUBBLE,
    val agentBubbleColor: Int = DEFAULT_AGENT_BUBBLE,
    val backgroundMode: BackgroundMode = BackgroundMode.Image,
    val backgroundColor: Int = DEFAULT_BACKGROUND,
    val backgroundImagePath: String? = Backdrop.DEFAULT.path,
) {
    /**
     * Color(Int) reads the value as packed ARGB.
     */
    val userBubble: Color get() = Color(userBubbleColor)
    val agentBubble: Color get() = Color(agentBubbleColor)
    val background: Color get() = Color(backgroundColor)

    companion object {
        // Default ARGB colors.
        val DEFAULT_USER_BUBBLE = 0xFF4F7CFF.toInt()
        val DEFAULT_AGENT_BUBBLE = 0xFF2A2E3B.toInt()
        val DEFAULT_BACKGROUND = 0xFF1B1E28.toInt()
    }
}
