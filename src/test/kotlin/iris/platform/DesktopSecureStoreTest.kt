/*
 * Checks that DesktopSecureStore keeps settings and pairing across instances in a temporary home.
 * The token must stay out of settings.json and out of the encrypted file's plain bytes. A legacy
 * pairing.json must be read in and then deleted.
 */
package iris.platform

import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Settings in ~/.iris/settings.json, tokens in the keyring or the AES-GCM file, pairing.json migrated. */
class DesktopSecureStoreTest {
    private lateinit var home: File

    /**
     * Each test gets its own empty home, so no store sees files left by another test.
     */
    @BeforeEach
    fun freshHome() {
        home = Files.createTempDirectory("iris-home").toFile()
        System.setProperty("user.home", home.absolutePath)
    }

    @Test
    fun settingsAndPairingSurviveANewStore() {
        val first = DesktopSecureStore()
        first.savePairing("http://127.0.0.1:8791", "tok-1")
        first.threadsEnabled = true
        first.streamSmoothness = 0.7f
        first.syncCursor = 42

        // A new instance has nothing in memory, so these values must come back from disk.
        val second = DesktopSecureStore()
        assertEquals("http://127.0.0.1:8791", second.serverUrl)
        assertEquals("tok-1", second.token)
        assertTrue(second.threadsEnabled)
        assertEquals(0.7f, second.streamSmoothness)
        assertEquals(42, second.syncCursor)
        assertTrue(File(home, ".iris/settings.json").readText().contains("\"threadsEnabled\":true"))
        // The token is never written in clear text to the settings file.
        assertFalse(File(home, ".iris/settings.json").readText().contains("tok-1"))
        // Without a working keyring, the token lives in the encrypted file.
        val keyring = KeyringBackend("iris", "Iris gateway token", "iris-gateway-token")
        // When the keyring holds the token, the encrypted file is not checked.
        if (!keyring.available || keyring.read() == null) {
            val enc = File(home, ".iris/pairing.enc")
            assertTrue(enc.exists())
            // ISO_8859_1 maps each byte to one char, so the raw file bytes can be searched for the
            // token text.
            assertFalse(String(enc.readBytes(), Charsets.ISO_8859_1).contains("tok-1"))
        }
    }

    @Test
    fun legacyPairingJsonIsMigrated() {
        val dir = File(home, ".iris").apply { mkdirs() }
        File(dir, "pairing.json").writeText(
            """{"serverUrl":"http://127.0.0.1:9000","token":"old-tok","deviceId":"dev_legacy","syncCursor":17}""",
        )
        val store = DesktopSecureStore()
        assertEquals("http://127.0.0.1:9000", store.serverUrl)
        assertEquals("old-tok", store.token)
        assertEquals("dev_legacy", store.deviceId)
        assertEquals(17, store.syncCursor)
        // Migration removes pairing.json once its values are read in.
        assertFalse(File(dir, "pairing.json").exists())
    }
}
