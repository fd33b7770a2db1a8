/*
 * Immutable value grouping a file's path and name with its MIME type and size.
 */
package iris.platform

data class PickedFile(
    val path: String,
    val name: String,
    val mime: String,
    val size: Long,
)
