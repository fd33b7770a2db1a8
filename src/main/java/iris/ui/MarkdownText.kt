/*
 * Renders markdown text in Compose and switches between a timed reveal, used while a reply streams
 * in, and a settled parse once the reveal has caught up. MarkdownText builds the shared styles,
 * the annotator and the code block components, then asks rememberStreamingMarkdownPipeline for the
 * revealed prefix and a streaming state, and picks a renderer on each recomposition. The
 * pipeline's effect loop grows the revealed prefix every tick and feeds only the new suffix into
 * the streaming state. When that suffix cannot be worked out, it rebuilds the state from scratch.
 * Code fences and code blocks go through CodeBlockWithCopy, or through HtmlArtifactCard once the
 * text has settled.
 */
package iris.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.mikepenz.markdown.compose.components.markdownComponents
import com.mikepenz.markdown.compose.elements.MarkdownCodeBlock
import com.mikepenz.markdown.compose.elements.MarkdownCodeFence
import com.mikepenz.markdown.compose.elements.MarkdownHighlightedCode
import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.m3.markdownColor
import com.mikepenz.markdown.m3.markdownTypography
import com.mikepenz.markdown.model.markdownAnnotator
import com.mikepenz.markdown.model.rememberMarkdownState
import com.mikepenz.markdown.model.rememberStreamingMarkdownState
import com.mikepenz.markdown.utils.getUnescapedTextInNode

import dev.snipme.highlights.Highlights
import dev.snipme.highlights.model.SyntaxThemes

import iris.ui.theme.IrisColors
import iris.util.preserveNewlinesAsHardBreaks
import iris.util.preserveNewlinesAsHardBreaksStreaming
import iris.util.prepareForMarkdown
import iris.util.revealStep
import iris.util.streamCharsPerSecond
import iris.util.appendChunk
import iris.util.STREAM_SMOOTHNESS_DEFAULT

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode

/**
 * Length of one reveal loop tick. The same value in seconds (0.05) is passed to revealStep as the
 * time per tick.
 */
private const val STREAM_REVEAL_TICK_MS = 50L

/**
 * Renders [text] as markdown. While [isStreaming], the text is revealed
 * gradually through a streaming markdown state; tapping an inline code
 * span copies it to the clipboard.
 */
@Composable
fun MarkdownText(
    text: String,
    color: Color,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    isStreaming: Boolean = false,
    streamSmoothness: Float = STREAM_SMOOTHNESS_DEFAULT,
) {
    // Used only by the settled renderer, with the non-streaming newline variant; it is recomputed
    // only when text changes.
    val preprocessed = remember(text) {
        text.prepareForMarkdown().preserveNewlinesAsHardBreaks()
    }
    // Once streaming has started, the streaming pipeline stays in use until
    // the revealed text has caught up with the final text.
    var streamingStarted by remember { mutableStateOf(isStreaming) }
    // Written during composition and never set back to false, so a message that streamed once
    // keeps using the pipeline for as long as this composable is remembered.
    if (isStreaming) streamingStarted = true
    // streamingStarted is passed as markdownActive; when it is false the pipeline copies the full
    // text into displayed at once and reports done.
    val pipeline = rememberStreamingMarkdownPipeline(text, streamSmoothness, streamingStarted, isStreaming)
    // The streaming renderer stays in use after isStreaming turns false until displayed reaches
    // the final text. For example, if the stream ends with 40 characters still hidden, the reveal
    // carries on and the settled renderer takes over only when done becomes true.
    val markdownTree = streamingStarted && (isStreaming || !pipeline.done)
    // Created once and shared by every code block in this message.
    val highlightsBuilder = remember {
        Highlights.Builder().theme(SyntaxThemes.default(darkMode = true))
    }
    val base = TextStyle(color = color, fontSize = fontSize)
    val codeBg = Color.White.copy(alpha = 0.08f)

    // The two code span styles differ only in background; the green one marks a span that was just
    // copied.
    val codeSpan = base.copy(fontFamily = FontFamily.Monospace, background = codeBg).toSpanStyle()
    val codeCopiedSpan =
        base.copy(fontFamily = FontFamily.Monospace, background = IrisColors.statusGreen.copy(alpha = 0.3f)).toSpanStyle()
    val clipboardCI = LocalClipboardManager.current
    val coroutineScopeCI = rememberCoroutineScope()
    var copiedCodeSpan by remember { mutableStateOf<String?>(null) }
    // Keyed on markdownTree, so the cursor branch below is rebuilt whenever the renderer mode
    // flips. copiedCodeSpan is read through its state each time the lambda runs.
    val stableAnnotatorSettings = remember(codeCopiedSpan, codeSpan, clipboardCI, coroutineScopeCI, markdownTree) {
        val handleExtra: (AnnotatedString.Builder, String, ASTNode) -> Boolean = { builder, content, node ->
            when {
                node.type == MarkdownElementTypes.CODE_SPAN -> {
                    // A CODE_SPAN's first and last children are the backtick delimiters, so with
                    // three or more children they are dropped. For `a` the children [BACKTICK,
                    // TEXT, BACKTICK] reduce to the text "a".
                    val innerNodes = if (node.children.size >= 3) node.children.subList(1, node.children.size - 1)
                                     else node.children
                    val spanContent = innerNodes.joinToString("") { child ->
                        child.getUnescapedTextInNode(content)
                    }
                    // Matching is by content, so every span with the same text turns green when
                    // any one of them is copied.
                    val spanStyle = if (spanContent == copiedCodeSpan) codeCopiedSpan else codeSpan
                    builder.pushStyle(spanStyle)
                    // The URL is a fixed marker: because a listener is supplied, a tap runs the
                    // listener instead of opening the URL. The four equal link styles keep the
                    // span unchanged in every interaction state.
                    val annotation = LinkAnnotation.Url(
                        url = "iris:copy-code",
                        styles = TextLinkStyles(spanStyle, spanStyle, spanStyle, spanStyle),
                    ) {
                        clipboardCI.setText(AnnotatedString(spanContent))
                        copiedCodeSpan = spanContent
                        // Clears the highlight 600 ms after the tap.
                        coroutineScopeCI.launch {
                            delay(600)
                            copiedCodeSpan = null
                        }
                    }
                    builder.withLink(annotation) { append(spanContent) }
                    // Pops the style pushed above; returning true marks the node as handled here.
                    builder.pop()
                    true
                }
                // A TEXT node that ends within one character of the content's end is treated as
                // the last text, and the block cursor goes after it. For content "Hello\n" (length
                // 6), a node ending at 5 gives 6 - 5 = 1, so the cursor is added.
                markdownTree && node.type == MarkdownTokenTypes.TEXT && (content.length - node.endOffset <= 1) -> {
                    builder.append(node.getUnescapedTextInNode(content))
                    builder.append(" ▉")
                    true
                }
                else -> false
            }
        }
        handleExtra
    }
    val stableAnnotator = markdownAnnotator(annotate = stableAnnotatorSettings)

    val markdownColors = markdownColor(
        color,
        Color.Black.copy(alpha = 0.8f),
        codeBg,
        IrisColors.divider,
        Color.White.copy(alpha = 0.03f),
    )

    // The first three styles scale the base size by 1.3, 1.2 and 1.1 and the next three are bold
    // only. At 16 sp that gives 20.8, 19.2 and 17.6 sp.
    val markdownTypography = markdownTypography(
        base.copy(fontSize = fontSize * 1.3f, fontWeight = FontWeight.Bold),
        base.copy(fontSize = fontSize * 1.2f, fontWeight = FontWeight.Bold),
        base.copy(fontSize = fontSize * 1.1f, fontWeight = FontWeight.Bold),
        base.copy(fontWeight = FontWeight.Bold),
        base.copy(fontWeight = FontWeight.Bold),
        base.copy(fontWeight = FontWeight.Bold),
        base,
        base.copy(fontSize = fontSize * 0.9f, fontFamily = FontFamily.Monospace),
        base.copy(fontFamily = FontFamily.Monospace),
        base.copy(fontStyle = FontStyle.Italic),
        base,
        base,
        base,
        base,
        TextLinkStyles(
            style = base.copy(textDecoration = TextDecoration.Underline).toSpanStyle(),
        ),
        base.copy(fontSize = fontSize * 0.95f),
    )

    val components = markdownComponents(
        codeFence = {
            MarkdownCodeFence(
                content = it.content,
                node = it.node,
                style = it.typography.code,
            ) { code, language, style ->
                when {
                    // While the streaming renderer is active, HTML artifact detection is skipped,
                    // so artifact cards appear only after the reveal finishes.
                    markdownTree -> CodeBlockWithCopy(code, language, style, highlightsBuilder)
                    isHtmlArtifact(language, code) -> HtmlArtifactCard(code, style, highlightsBuilder)
                    else -> CodeBlockWithCopy(code, language, style, highlightsBuilder)
                }
            }
        },
        codeBlock = {
            MarkdownCodeBlock(
                content = it.content,
                node = it.node,
                style = it.typography.code,
            ) { code, language, style ->
                when {
                    markdownTree -> CodeBlockWithCopy(code, language, style, highlightsBuilder)
                    isHtmlArtifact(language, code) -> HtmlArtifactCard(code, style, highlightsBuilder)
                    else -> CodeBlockWithCopy(code, language, style, highlightsBuilder)
                }
            }
        },
        checkbox = ComposableSingletons.checkBoxComponent,
    )

    if (markdownTree) {
        // Before the first characters are revealed, only the cursor is shown.
        if (pipeline.displayed.isEmpty()) {
            Text("▉", modifier = modifier, color = color, fontSize = fontSize)
        } else {
            // A rebuilt streaming state gets a fresh renderer, which never pairs the previous
            // tree with the new state's content.
            key(pipeline.state) {
                Markdown(
                    streamingMarkdownState = pipeline.state,
                    colors = markdownColors,
                    typography = markdownTypography,
                    modifier = modifier,
                    annotator = stableAnnotator,
                    components = components,
                )
            }
        }
    } else {
        // The settled path parses the full preprocessed text; until parsing completes, loading
        // shows that text as plain text.
        val state = rememberMarkdownState(
            content = preprocessed,
            retainState = true,
        )
        Markdown(
            markdownState = state,
            colors = markdownColors,
            typography = markdownTypography,
            modifier = modifier,
            annotator = stableAnnotator,
            components = components,
            loading = { content ->
                Text(
                    text = preprocessed,
                    modifier = content,
                    color = color,
                    fontSize = fontSize,
                )
            },
        )
    }
}

/**
 * Returns the streaming state, the revealed prefix and whether that prefix equals the full
 * preprocessed text.
 */
@Composable
private fun rememberStreamingMarkdownPipeline(
    text: String,
    smoothness: Float,
    markdownActive: Boolean,
    isStreaming: Boolean,
): StreamingPipeline {
    val preprocessed = remember(text) {
        // Uses the streaming newline variant, so done compares displayed with this text and not
        // with MarkdownText's preprocessed.
        text.prepareForMarkdown().preserveNewlinesAsHardBreaksStreaming()
    }
    var displayed by remember { mutableStateOf("") }
    // These updated-state holders let the long-running effect read the latest text, smoothness and
    // streaming flag without being relaunched.
    val currentPreprocessed by rememberUpdatedState(preprocessed)
    val currentSmoothness by rememberUpdatedState(smoothness)
    val currentIsStreaming by rememberUpdatedState(isStreaming)
    // Bumping the token discards the streaming state and starts a fresh one.
    var restartToken by remember { mutableIntStateOf(0) }
    // A new token makes a new state, which changes the effect key and relaunches the loop with
    // appended reset to the text shown so far.
    val streamingState = key(restartToken) {
        // Called under key(restartToken), so each token value yields a new, empty streaming state.
        rememberStreamingMarkdownState()
    }

    // Relaunches when the state is replaced or markdownActive changes.
    LaunchedEffect(streamingState, markdownActive) {
        if (!markdownActive) {
            // Without the streaming renderer there is no reveal, so the full text is shown at
            // once.
            displayed = currentPreprocessed
            return@LaunchedEffect
        }
        // A fresh streaming state starts empty, so it first takes the text already revealed.
        var appended = displayed.also { if (it.isNotEmpty()) streamingState.append(it) }
        while (true) {
            delay(STREAM_REVEAL_TICK_MS)
            val target = currentPreprocessed
            val current = displayed
            if (current == target) {
                // Once caught up, the loop keeps polling while the stream continues and ends when
                // it has stopped.
                if (!currentIsStreaming) break
                continue
            }

            // For example, a target of 120 characters and 100 shown gives 20 remaining; revealStep
            // turns that, the rate and 0.05 s into a count for this tick.
            val targetRemaining = target.length - current.length
            val effectiveCharsPerSecond = streamCharsPerSecond(currentSmoothness)
            val charactersToReveal = revealStep(
                targetRemaining,
                effectiveCharsPerSecond,
                STREAM_REVEAL_TICK_MS / 1000.0,
            )
            // take never goes past the target's length, even if the count overshoots.
            val next = target.take(current.length + charactersToReveal)
            displayed = next

            // A null delta means the new text no longer extends what was appended.
            val delta = appendChunk(appended, next)
            if (delta == null) {
                // The new token makes a new state on the next recomposition, which relaunches this
                // effect and replays displayed into that state.
                restartToken++
                break
            } else {
                if (delta.isNotEmpty()) {
                    streamingState.append(delta)
                }
                // Only the suffix past appended is sent, so text is never fed into the state
                // twice.
                appended = next
            }
        }
    }

    return StreamingPipeline(
        streamingState,
        displayed,
        displayed == preprocessed,
    )
}

/** Highlighted code block with a copy button in its top end corner. */
@Composable
fun CodeBlockWithCopy(
    code: String,
    language: String?,
    style: TextStyle,
    highlights: Highlights.Builder,
) {
    // The copy button sits over the top end corner of the highlighted code and is left out for
    // blank code. Its click handler is remembered per clipboard and code.
    val clipboard = LocalClipboardManager.current
    Box {
        MarkdownHighlightedCode(code, language, style, highlights)
        if (code.isNotBlank()) {
            IconButton(
                onClick = remember(clipboard, code) {
                    { clipboard.setText(AnnotatedString(code)) }
                },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 8.dp, end = 4.dp)
                    .size(28.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.ContentCopy,
                    contentDescription = "Copy code",
                    tint = Color.White.copy(alpha = 0.6f),
                    modifier = Modifier.size(16.dp),
                )
            }
        }
    }
}
