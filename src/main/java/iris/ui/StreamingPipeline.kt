/*
 * Bundles streaming markdown state, displayed text and a done flag into one value.
 */
package iris.ui

import com.mikepenz.markdown.model.StreamingMarkdownState

internal data class StreamingPipeline(
    val state: StreamingMarkdownState,
    val displayed: String,
    val done: Boolean,
)
