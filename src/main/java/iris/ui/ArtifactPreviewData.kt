/*
 * Immutable HTML text with an optional title, compared by value.
 */
package iris.ui

data class ArtifactPreviewData(val html: String, val title: String?)
