package iris.media

import java.security.MessageDigest

/** Incremental SHA-256, fed in chunks and read out as lowercase hex. */
class Sha256 {
    private val digest = MessageDigest.getInstance("SHA-256")

    fun update(bytes: ByteArray, offset: Int, length: Int) {
        digest.update(bytes, offset, length)
    }

    fun hex(): String = digest.digest().joinToString("") { "%02x".format(it) }
}
