// Stand-in for the renderer's "code" module, which is not served for the JVM: this one function
// hands the code on to dev.snipme highlights and shows its highlight spans as an AnnotatedString.
package com.mikepenz.markdown.compose.elements

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.compose.LocalMarkdownColors
import com.mikepenz.markdown.compose.LocalMarkdownTypography
import dev.snipme.highlights.Highlights
import dev.snipme.highlights.model.BoldHighlight
import dev.snipme.highlights.model.ColorHighlight
import dev.snipme.highlights.model.SyntaxLanguage
import dev.snipme.highlights.model.SyntaxThemes

@Composable
fun MarkdownHighlightedCode(
    code: String,
    language: String?,
    style: TextStyle = LocalMarkdownTypography.current.code,
    highlightsBuilder: Highlights.Builder = Highlights.Builder().theme(SyntaxThemes.default(darkMode = true)),
) {
    val text = remember(code, language, highlightsBuilder) {
        val lang = SyntaxLanguage.getByName(language.orEmpty()) ?: SyntaxLanguage.DEFAULT
        val spans = highlightsBuilder.code(code).language(lang).build().getHighlights()
        buildAnnotatedString {
            append(code)
            for (h in spans) {
                val (start, end) = h.location.start to h.location.end
                when (h) {
                    // The theme gives plain RGB, so the alpha is set to opaque.
                    is ColorHighlight -> addStyle(SpanStyle(color = Color(h.rgb).copy(alpha = 1f)), start, end)
                    is BoldHighlight -> addStyle(SpanStyle(fontWeight = FontWeight.Bold), start, end)
                }
            }
        }
    }
    Box(Modifier.fillMaxWidth().background(LocalMarkdownColors.current.codeBackground, RoundedCornerShape(8.dp))) {
        Text(text, Modifier.horizontalScroll(rememberScrollState()).padding(12.dp), style = style)
    }
}
