package iris.data

import kotlinx.serialization.Serializable

/**
 * Serializable media metadata.
 */
@Serializable
data class MediaItem(
    val mediaId: String,
    val kind: String,
    val mime: String,
    val size: Long,
    val filename: String,
    /** Optional local file path; null when absent. */
    val localPath: String? = null,
)
