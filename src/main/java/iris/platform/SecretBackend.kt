package iris.platform

import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A string store that uses the OS keyring ([KeyringBackend]) when it is available and falls
 * back to an AES-256-GCM encrypted file, whose key is kept in a file readable and writable
 * only by the owner. On read, a keyring miss falls through to the encrypted file. On write,
 * if the keyring's read-back disagrees with the value, the value is stored in the encrypted
 * file instead.
 *
 * The encrypted file uses "AES/GCM/NoPadding" with an explicit [GCMParameterSpec]; its format
 * is a 12-byte IV followed by ciphertext+GCM tag.
 */
internal class SecretBackend(
    private val baseDir: File,
    private val keyringService: String,
    private val keyringLabel: String,
    private val keyringAttr: String,
    encFileName: String,
) {
    private val encFile = File(baseDir, encFileName)
    private val keyFile = File(baseDir, ".key")

    /**
     * Null when the keyring is unavailable, so every operation then goes only to the encrypted
     * file.
     */
    private val keyring: KeyringBackend? =
        KeyringBackend(keyringService, keyringLabel, keyringAttr).takeIf { it.available }

    fun read(): String? {
        // A keyring miss returns null and falls through, so an older encrypted copy can still be
        // returned.
        keyring?.read()?.let { return it }
        return readEncrypted()
    }

    fun write(value: String) {
        keyring?.let {
            it.write(value)
            if (it.read() == value) {
                // Keyring took it: drop any encrypted copy.
                encFile.delete()
                return
            }
            // Write didn't stick: clear the keyring entry and fall through to the encrypted file.
            it.clear()
        }
        writeEncrypted(value)
    }

    fun clear() {
        keyring?.clear()
        encFile.delete()
    }

    private fun loadKey(): ByteArray {
        // An existing key is reused so files written earlier still decrypt.
        if (keyFile.exists()) return keyFile.readBytes()
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        baseDir.mkdirs()
        keyFile.writeBytes(key)
        // Restrict the key file to its owner; best effort.
        try {
            // Clear read and write for everyone first, then grant them to the owner only; the
            // owner-only calls alone would leave other users' bits set.
            keyFile.setReadable(false, false)
            keyFile.setWritable(false, false)
            keyFile.setReadable(true, true)
            keyFile.setWritable(true, true)
        } catch (e: Exception) {
        }
        return key
    }

    private fun writeEncrypted(value: String) {
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // A fresh random IV for every write; reusing an IV with the same GCM key breaks
            // confidentiality.
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            cipher.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(loadKey(), "AES"),
                GCMParameterSpec(128, iv),
            )
            val ct = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            baseDir.mkdirs()
            encFile.writeBytes(iv + ct)
        } catch (e: Exception) {
            // Value not persisted.
        }
    }

    private fun readEncrypted(): String? {
        if (!encFile.exists()) return null
        return try {
            val data = encFile.readBytes()
            // 28 bytes is the 12-byte IV plus the 16-byte (128-bit) tag, the size of an encrypted
            // empty string.
            if (data.size < 28) return null
            val iv = data.copyOfRange(0, 12)
            val ct = data.copyOfRange(12, data.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(loadKey(), "AES"),
                GCMParameterSpec(128, iv),
            )
            String(cipher.doFinal(ct), Charsets.UTF_8)
        } catch (e: Exception) {
            // A wrong key or an altered file fails the tag check and reads as absent.
            null
        }
    }
}
