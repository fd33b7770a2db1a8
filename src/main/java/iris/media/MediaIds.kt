package iris.media

import iris.protocol.KIND_AUDIO
import iris.protocol.KIND_DOCUMENT
import iris.protocol.KIND_IMAGE
import iris.protocol.KIND_VIDEO

// A media id goes into a URL path and a file name, so only plain id characters pass.
private val MEDIA_ID = Regex("^[A-Za-z0-9_-]{1,128}$")

fun isValidMediaId(id: String): Boolean = MEDIA_ID.matches(id)

/** The protocol's media kind for a MIME type; anything unknown is a document. */
fun kindFromMime(mime: String): String = when {
    mime.startsWith("image/") -> KIND_IMAGE
    mime.startsWith("audio/") -> KIND_AUDIO
    mime.startsWith("video/") -> KIND_VIDEO
    else -> KIND_DOCUMENT
}
