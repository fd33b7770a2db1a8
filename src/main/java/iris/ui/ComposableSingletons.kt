/*
 * Each composable lambda is created once and held in an object, so callers pass the same instance
 * on every recomposition instead of allocating a new lambda.
 */
package iris.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.mikepenz.markdown.compose.components.MarkdownComponentModel
import com.mikepenz.markdown.m3.elements.MarkdownCheckBox
import iris.ui.theme.IrisColors

/**
 * Shared composable lambdas used by the markdown and HTML artifact views.
 */
internal object ComposableSingletons {

    /**
     * Hands the markdown library's checkbox renderer the model's content, its node and the text
     * style from its typography.
     */
    internal val checkBoxComponent: @Composable (MarkdownComponentModel) -> Unit =
        { model ->
            MarkdownCheckBox(model.content, model.node, model.typography.text)
        }

    /**
     * The tint is a fixed white at 0.6 alpha rather than a theme color, so it does not follow the
     * surrounding content color.
     */
    internal val copyCodeIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.ContentCopy,
                contentDescription = "Copy code",
                tint = Color.White.copy(alpha = 0.6f),
            )
        }

    /**
     * Unlike the copy icon, the tint comes from IrisColors.textSecondary.
     */
    internal val closePreviewIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Close preview",
                tint = IrisColors.textSecondary,
            )
        }

    /**
     * The RowScope receiver lets it be passed directly as a button's row content.
     */
    internal val previewButtonLabel: @Composable RowScope.() -> Unit =
        {
            Text("Preview", style = MaterialTheme.typography.bodyMedium)
        }
}
