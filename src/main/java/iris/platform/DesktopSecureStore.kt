/*
 * Keeps the desktop client's settings in one JSON file under the user's home directory, and keeps
 * the gateway token and the device token in two separate SecretBackend instances. Every getter
 * reads through load(), which parses the file once and then serves the in-memory copy. Every
 * setter copies that copy with one field changed and rewrites the whole file through save(), which
 * also replaces the cache. Construction first folds any old pairing.json into these stores, so the
 * first property read already sees the migrated values.
 */
package iris.platform

import iris.data.SecureStore
import iris.protocol.IrisJson
import iris.ui.theme.Backdrop
import iris.ui.theme.BackgroundMode
import iris.ui.theme.UserTheme
import iris.util.STREAM_SMOOTHNESS_DEFAULT
import kotlinx.serialization.Serializable
import java.io.File
import java.util.UUID

/** Desktop settings and pairing tokens (~/.iris/). */
class DesktopSecureStore : SecureStore {
    /**
     * All three files and both secret backends share this directory, which comes from the JVM's
     * user.home property.
     */
    private val baseDir = File(System.getProperty("user.home"), ".iris")
    private val settingsFile = File(baseDir, "settings.json")
    private val legacyFile = File(baseDir, "pairing.json")
    /**
     * Holds the gateway token that token, savePairing, clear and the legacy migration read or
     * write.
     */
    private val secret = SecretBackend(
        baseDir,
        keyringAttr = "iris-gateway-token",
        keyringLabel = "Iris gateway token",
        keyringService = "iris",
        encFileName = "pairing.enc",
    )
    /**
     * A second backend with its own service name and file keeps the device token apart, so
     * savePairing can drop it without touching the gateway token.
     */
    private val deviceSecret = SecretBackend(
        baseDir,
        keyringAttr = "iris-device-token",
        keyringLabel = "Iris device token",
        keyringService = "iris-device",
        encFileName = "device_token.enc",
    )

    /**
     * Every field has a default, so a settings file written before a field existed still decodes,
     * and the missing field takes its default.
     */
    @Serializable
    private data class Settings(
        val serverUrl: String = "",
        val deviceId: String = "",
        val syncCursor: Long = 0,
        val fcmToken: String = "",
        val ntfyTopic: String = "",
        val ntfyServer: String = "",
        val pushBackend: String = "",
        val threadsEnabled: Boolean = false,
        val toolDetail: String = "truncated",
        val streamingEnabled: Boolean = true,
        val streamSmoothness: Float = STREAM_SMOOTHNESS_DEFAULT,
        val reasoningAutoCollapse: Boolean = true,
        val userBubbleColor: Int = UserTheme.DEFAULT_USER_BUBBLE,
        val agentBubbleColor: Int = UserTheme.DEFAULT_AGENT_BUBBLE,
        val backgroundMode: String = BackgroundMode.Image.name.lowercase(),
        val backgroundColor: Int = UserTheme.DEFAULT_BACKGROUND,
        val backgroundImagePath: String = Backdrop.DEFAULT.path,
        val fontSizeScale: Float = 1.0f,
        val runtimeFooterEnabled: Boolean = false,
        val runtimeFooterFields: String = "",
        val pinnedCertFingerprint: String = "",
    )

    /**
     * Stays null until the first load(); after that, changes made to settings.json by anything
     * other than save() are not seen.
     */
    private var cached: Settings? = null

    init {
        migrateLegacy()
    }

    /** Moves values from the old pairing.json into settings and the secret store. */
    private fun migrateLegacy() {
        if (!legacyFile.exists()) return
        // A legacy file that cannot be read or decoded makes the method return before the delete,
        // so the file stays and the migration is tried again on the next construction.
        val legacy = try {
            IrisJson.instance.decodeFromString(PairingData.serializer(), legacyFile.readText())
        } catch (e: Exception) {
            null
        } ?: return
        // Legacy values win only when they carry data: a blank string or a syncCursor of 0 keeps
        // the value already in settings.json.
        val s = load()
        save(
            s.copy(
                serverUrl = legacy.serverUrl.ifBlank { s.serverUrl },
                deviceId = legacy.deviceId.ifBlank { s.deviceId },
                syncCursor = legacy.syncCursor.takeIf { it > 0 } ?: s.syncCursor,
                fcmToken = legacy.fcmToken.ifBlank { s.fcmToken },
                ntfyTopic = legacy.ntfyTopic.ifBlank { s.ntfyTopic },
                ntfyServer = legacy.ntfyServer.ifBlank { s.ntfyServer },
            ),
        )
        // The file is deleted only after the settings are saved and any non-blank token is handed
        // to the secret backend.
        if (legacy.token.isNotBlank()) secret.write(legacy.token)
        legacyFile.delete()
    }

    private fun load(): Settings {
        cached?.let { return it }
        // A missing file and a corrupt file both give defaults; a corrupt file stays on disk until
        // the next save() overwrites it.
        val parsed = if (settingsFile.exists()) {
            try {
                IrisJson.instance.decodeFromString(Settings.serializer(), settingsFile.readText())
            } catch (e: Exception) {
                Settings()
            }
        } else {
            Settings()
        }
        // The parsed or default value is cached even when it came from a failed parse, so load()
        // does not read the file again.
        cached = parsed
        return parsed
    }

    private fun save(data: Settings) {
        // Creates the directory on the first write, since it may not exist yet.
        baseDir.mkdirs()
        settingsFile.writeText(IrisJson.instance.encodeToString(Settings.serializer(), data))
        cached = data
    }

    override var serverUrl: String
        get() = load().serverUrl
        set(value) {
            val d = load()
            // Every setter follows this pattern of load, copy and save, so each change rewrites
            // the full file with all the other fields unchanged.
            save(d.copy(serverUrl = value.trim()))
        }

    override var token: String
        get() = secret.read().orEmpty()
        set(value) {
            // A blank value removes the stored token rather than writing an empty one, and other
            // values are trimmed first.
            if (value.isBlank()) secret.clear() else secret.write(value.trim())
        }

    override var deviceToken: String
        get() = deviceSecret.read().orEmpty()
        set(value) {
            if (value.isBlank()) deviceSecret.clear() else deviceSecret.write(value.trim())
        }

    override val deviceId: String get() {
        val d = load()
        if (d.deviceId.isNotBlank()) return d.deviceId
        // The UUID loses its hyphens and is cut to 16 hex characters, giving a 20-character id
        // such as "dev_" plus 16 hex digits. It is saved on first read, so later reads return the
        // same id.
        val id = "dev_" + UUID.randomUUID().toString().replace("-", "").take(16)
        save(d.copy(deviceId = id))
        return id
    }

    /**
     * Built from os.name on each call and never saved.
     */
    override val deviceName: String get() = "Desktop (${System.getProperty("os.name")})"

    override var syncCursor: Long
        get() = load().syncCursor
        set(value) {
            val d = load()
            save(d.copy(syncCursor = value))
        }

    override var fcmToken: String
        get() = load().fcmToken
        set(value) {
            val d = load()
            save(d.copy(fcmToken = value))
        }

    override var ntfyTopic: String
        get() = load().ntfyTopic
        set(value) {
            val d = load()
            save(d.copy(ntfyTopic = value))
        }

    override var ntfyServer: String
        get() = load().ntfyServer
        set(value) {
            val d = load()
            save(d.copy(ntfyServer = value))
        }

    override var pushBackend: String
        get() = load().pushBackend
        set(value) {
            val d = load()
            save(d.copy(pushBackend = value))
        }

    override var threadsEnabled: Boolean
        get() = load().threadsEnabled
        set(value) {
            val d = load()
            save(d.copy(threadsEnabled = value))
        }

    override var toolDetail: String
        get() = load().toolDetail.ifBlank { "truncated" }
        set(value) {
            val d = load()
            save(d.copy(toolDetail = value))
        }

    override var streamingEnabled: Boolean
        get() = load().streamingEnabled
        set(value) {
            val d = load()
            save(d.copy(streamingEnabled = value))
        }

    override var streamSmoothness: Float
        get() = load().streamSmoothness
        set(value) {
            val d = load()
            save(d.copy(streamSmoothness = value))
        }

    override var reasoningAutoCollapse: Boolean
        get() = load().reasoningAutoCollapse
        set(value) {
            val d = load()
            save(d.copy(reasoningAutoCollapse = value))
        }

    override var userBubbleColor: Int
        get() = load().userBubbleColor
        set(value) {
            val d = load()
            save(d.copy(userBubbleColor = value))
        }
    override var agentBubbleColor: Int
        get() = load().agentBubbleColor
        set(value) {
            val d = load()
            save(d.copy(agentBubbleColor = value))
        }
    override var backgroundMode: String
        get() =
        load().backgroundMode.ifBlank { BackgroundMode.Image.name.lowercase() }
        set(value) {
            val d = load()
            save(d.copy(backgroundMode = value))
        }
    override var backgroundColor: Int
        get() = load().backgroundColor
        set(value) {
            val d = load()
            save(d.copy(backgroundColor = value))
        }
    override var backgroundImagePath: String
        get() = load().backgroundImagePath
        set(value) {
            val d = load()
            save(d.copy(backgroundImagePath = value))
        }
    override var fontSizeScale: Float
        get() = load().fontSizeScale
        set(value) {
            val d = load()
            save(d.copy(fontSizeScale = value))
        }

    override var runtimeFooterEnabled: Boolean
        get() = load().runtimeFooterEnabled
        set(value) {
            val d = load()
            save(d.copy(runtimeFooterEnabled = value))
        }
    override var runtimeFooterFields: String
        get() = load().runtimeFooterFields
        set(value) {
            val d = load()
            save(d.copy(runtimeFooterFields = value))
        }
    override var pinnedCertFingerprint: String
        get() = load().pinnedCertFingerprint
        set(value) {
            val d = load()
            // Trimmed before saving, as serverUrl is.
            save(d.copy(pinnedCertFingerprint = value.trim()))
        }

    /**
     * The URL is saved and the gateway token is replaced, or cleared when blank. The device token
     * is always cleared, so the new pairing does not carry over the previous one.
     */
    override fun savePairing(url: String, token: String) {
        val d = load()
        save(d.copy(serverUrl = url.trim()))
        if (token.isBlank()) secret.clear() else secret.write(token.trim())
        deviceSecret.clear()
    }

    /**
     * Resets only the pairing, sync and push fields and both tokens; theme, streaming and footer
     * preferences survive. Because deviceId is blanked, the next deviceId read generates and saves
     * a fresh id.
     */
    override fun clear() {
        val d = load()
        save(
            d.copy(
                serverUrl = "",
                deviceId = "",
                syncCursor = 0,
                fcmToken = "",
                ntfyTopic = "",
                ntfyServer = "",
                pushBackend = "",
                pinnedCertFingerprint = "",
            ),
        )
        secret.clear()
        deviceSecret.clear()
    }
}
