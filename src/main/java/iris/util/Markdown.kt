/*
 * Prepares text for Markdown rendering and paces how streamed text is revealed. Leading blank
 * lines are dropped, and line breaks outside code fences become hard breaks. New chunks are diffed
 * against earlier text, and a per-tick reveal count comes from a smoothness setting.
 */
package iris.util

fun String.prepareForMarkdown(): String {
    val lines = split("\n")
    var start = 0
    // Only leading blank lines are removed, and inner and trailing ones stay.
    while (start < lines.size && lines[start].isBlank()) start++
    return lines.drop(start).joinToString("\n")
}

// Appends two trailing spaces to non-blank lines outside fenced code blocks.
fun String.preserveNewlinesAsHardBreaks(): String {
    val lines = split("\n")
    var inCodeBlock = false
    val out = lines.map { line ->
        val trimmed = line.trimStart()
        when {
            // Either fence marker flips the same flag, so an unclosed fence leaves every later
            // line unchanged.
            trimmed.startsWith("```") || trimmed.startsWith("~~~") -> {
                inCodeBlock = !inCodeBlock
                line
            }
            inCodeBlock || line.isBlank() -> line
            else -> "$line  "
        }
    }
    return out.joinToString("\n")
}

// Like preserveNewlinesAsHardBreaks, but leaves the last (possibly incomplete) line untouched.
fun String.preserveNewlinesAsHardBreaksStreaming(): String {
    val lines = split("\n")
    var inCodeBlock = false
    val out = lines.mapIndexed { i, line ->
        val trimmed = line.trimStart()
        when {
            trimmed.startsWith("```") || trimmed.startsWith("~~~") -> {
                inCodeBlock = !inCodeBlock
                line
            }
            inCodeBlock || line.isBlank() -> line
            // The final line gets no hard break.
            i == lines.lastIndex -> line
            else -> "$line  "
        }
    }
    return out.joinToString("\n")
}

/**
 * The result is only the added suffix: "ab" then "abcd" gives "cd". It is null when next does not
 * extend last.
 */
fun appendChunk(last: String, next: String): String? =
    if (next.startsWith(last)) next.substring(last.length) else null

// Reveals everything at once when more than two seconds' worth of text is pending.
fun revealStep(remaining: Int, charsPerSecond: Double, tickSeconds: Double): Int {
    if (remaining <= 0) return 0
    // At 100 chars per second, more than 200 pending characters are shown at once.
    if (remaining > charsPerSecond * 2.0) return remaining
    // At 100 chars per second with a 0.016 s tick, 1.6 truncates to 1, and the result is never
    // below 1.
    return maxOf(1, (charsPerSecond * tickSeconds).toInt())
}

fun streamCharsPerSecond(smoothness: Float): Double {
    val seconds = smoothness.coerceIn(STREAM_SMOOTHNESS_MIN, STREAM_SMOOTHNESS_MAX)
    // Smoothness is clamped to 0.2..0.8, which gives 300 down to 75 chars per second; the default
    // 0.4 gives 150.
    return 60.0 / seconds
}

const val STREAM_SMOOTHNESS_MIN = 0.2f

const val STREAM_SMOOTHNESS_MAX = 0.8f

const val STREAM_SMOOTHNESS_DEFAULT = 0.4f
