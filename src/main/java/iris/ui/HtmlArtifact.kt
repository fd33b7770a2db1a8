/*
 * Detects when a fenced code block is a standalone HTML document, pulls its title, and renders it
 * as a chat card plus a fullscreen preview. The card's Preview button calls ArtifactPreview.show
 * with the code and title, and the overlay reads ArtifactPreview.current to render them in a
 * PlatformWebView. ArtifactPreview is the only state the two composables share. The overlay draws
 * nothing while that state is null, and both its close button and system back call hide().
 */
package iris.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.CodeOff
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.snipme.highlights.Highlights
import iris.platform.PlatformWebView
import iris.platform.handleSystemBack
import iris.ui.theme.IrisColors

/**
 * The lazy group with DOT_MATCHES_ALL captures the first title even when it spans lines, and [^>]*
 * allows attributes such as <title lang="en">.
 */
private val TITLE_REGEX = Regex(
    "<title[^>]*>(.*?)</title>",
    setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
)

// Fully self-contained HTML (has <html> / <!doctype>) unless it fences another language which overrides it
fun isHtmlArtifact(language: String?, code: String): Boolean {
    // Trimming and lowercasing make " HTML " count as html.
    val lang = language?.trim()?.lowercase()

    if (lang == "html" || lang == "htm") return true
    // Any other fenced language wins, including an empty one (" " trims to "", which is not null),
    // so content sniffing only runs when no language was given at all.
    if (lang != null) return false
    // Only a prefix is checked: "  <!DOCTYPE html>…" becomes "<!doctype html>…" and matches, but a
    // comment placed before the doctype returns false.
    val head = code.trimStart().take(64).lowercase()

    return head.startsWith("<!doctype html") || head.startsWith("<html")
}

/**
 * Yields null for a missing or whitespace-only title so callers use their default label; entities
 * such as &amp; are returned undecoded.
 */
fun htmlTitle(code: String): String? =
    TITLE_REGEX.find(code)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }

/** Compact card linking to a fullscreen preview: a button, a source toggle, and the HTML source when toggled on. */
@Composable
fun HtmlArtifactCard(code: String, style: TextStyle, highlights: Highlights.Builder) {
    // Keyed on code so the regex only reruns when the source changes.
    val title = remember(code) { htmlTitle(code) }
    // Per-card toggle that starts with the source hidden.
    var showCode by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxWidth()) {
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = IrisColors.panel) {
            Row(
                Modifier.padding(start = 12.dp, top = 6.dp, end = 2.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.Code, null, Modifier.size(20.dp), tint = IrisColors.statusGreen)
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the text the leftover width, so a long title is ellipsized
                // instead of pushing out the buttons.
                Column(Modifier.weight(1f)) {
                    Text(title ?: "HTML artifact", color = IrisColors.textBright,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium)
                    Text("Interactive HTML preview", color = IrisColors.textMuted,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall)
                }
                // Passes the already-extracted title so the overlay header matches the card.
                Button(
                    onClick = { ArtifactPreview.show(code, title) },
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                ) { Text("Preview") }
                IconButton(onClick = { showCode = !showCode }) {
                    Icon(
                        if (showCode) Icons.Filled.CodeOff else Icons.Filled.Code,
                        if (showCode) "Hide code" else "Show code",
                        tint = IrisColors.textSecondary
                    )
                }
            }
        }
        if (showCode) {
            Spacer(Modifier.height(6.dp))
            // Shows the source through the shared code block renderer with the language fixed to
            // "html".
            CodeBlockWithCopy(code, "html", style, highlights)
        }
    }
}

/** Fullscreen HTML preview overlay. Drive it with `ArtifactPreview.show(...)`. */
@Composable
fun ArtifactPreviewOverlay() {
    // Delegated read, so this recomposes whenever show or hide changes the current preview.
    val preview by ArtifactPreview.current
    // When nothing is shown the overlay composes nothing, which also leaves the back handler below
    // uninstalled.
    val data = preview ?: return
    // The opaque background hides the content underneath, and the lambda passed to
    // handleSystemBack closes the preview.
    Box(Modifier.fillMaxSize().background(IrisColors.background).handleSystemBack { ArtifactPreview.hide() }) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 8.dp, top = 4.dp, end = 2.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.Code, null, Modifier.size(20.dp), tint = IrisColors.statusGreen)
                Spacer(Modifier.width(10.dp))
                Text(data.title ?: "HTML preview", Modifier.weight(1f),
                    color = IrisColors.textBright, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium)
                IconButton(onClick = { ArtifactPreview.hide() }) {
                    Icon(Icons.Filled.Close, "Close preview", tint = IrisColors.textBright)
                }
            }
            HorizontalDivider(color = IrisColors.divider)
            // weight(1f) gives the web view all the height left below the header row and divider.
            PlatformWebView(data.html, Modifier.fillMaxSize().weight(1f))
        }
    }
}
