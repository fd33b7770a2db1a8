package iris.media

import java.io.File
import java.io.FileOutputStream

/** Pulled media blobs under [baseDir], one file per media id, named with an extension from the MIME type. */
class MediaCache(private val baseDir: String) {

    private fun file(mediaId: String, mime: String): File {
        val ext = mime.substringAfter('/', "bin").substringBefore(';').substringAfter('+').ifBlank { "bin" }
        return File(baseDir, "$mediaId.$ext")
    }

    /** The cached file's path, or null when it has not been pulled. */
    fun path(mediaId: String, mime: String): String? =
        file(mediaId, mime).takeIf { it.isFile && it.length() > 0 }?.absolutePath

    fun openWriter(mediaId: String, mime: String): Writer {
        File(baseDir).mkdirs()
        return Writer(file(mediaId, mime))
    }

    fun remove(mediaId: String, mime: String) {
        file(mediaId, mime).delete()
    }

    /** Appends the pulled chunks to the cache file. */
    class Writer(file: File) {
        val path: String = file.absolutePath
        private val out = FileOutputStream(file)

        fun write(chunk: ByteArray) = out.write(chunk)

        fun close() = out.close()
    }
}
