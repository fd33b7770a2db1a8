package iris.platform

import iris.data.SecureStore
import iris.protocol.IrisJson
import iris.ui.theme.Backdrop
import iris.ui.theme.UserTheme
import kotlinx.serialization.Serializable
import java.io.File
import java.util.UUID

/** Desktop settings and pairing tokens (~/.iris/). */
class DesktopSecureStore : SecureStore {
    private val baseDir = File(System.getProperty("user.home"), ".iris")
    private val settingsFile = File(baseDir, "settings.json")
    private val legacyFile = File(baseDir, "pairing.json")
    private val secret = SecretBackend(
        baseDir,
        account = "iris-gateway-token",
        keyringLabel = "Iris gateway token",
        keyringService = "iris",
        fallbackFileName = "pairing.enc",
    )
    /**
     * The service and fallback file differ from the gateway token's, so clearing one token leaves
     * the other alone.
     */
    private val deviceSecret = SecretBackend(
        baseDir,
        account = "iris-device-token",
        keyringLabel = "Iris device token",
        keyringService = "iris-device",
        fallbackFileName = "device_token.enc",
    )

    /**
     * Keys missing from the file take these defaults, so settings written before a field existed
     * still load.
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
        val streamSmoothness: Float = 0.4f,
        val reasoningAutoCollapse: Boolean = true,
        val userBubbleColor: Int = UserTheme.DEFAULT_USER_BUBBLE,
        val agentBubbleColor: Int = UserTheme.DEFAULT_AGENT_BUBBLE,
        val backgroundMode: String = "Image".lowercase(),
        val backgroundColor: Int = UserTheme.DEFAULT_BACKGROUND,
        val backgroundImagePath: String = Backdrop.DEFAULT.path,
        val fontSizeScale: Float = 1.0f,
        val runtimeFooterEnabled: Boolean = false,
        val runtimeFooterFields: String = "",
        val pinnedCertFingerprint: String = "",
    )

    private var cached: Settings? = null

    init {
        migrateLegacy()
    }

    /** Moves values from the old pairing.json into settings and the secret store. */
    private fun migrateLegacy() {
        // Without an old pairing.json there is nothing to move, so construction does no work.
        if (!legacyFile.exists()) return
        // A pairing.json that cannot be parsed is left in place and not deleted, so migration
        // tries again on the next construction.
        val legacy = try {
            IrisJson.instance.decodeFromString(PairingData.serializer(), legacyFile.readText())
        } catch (e: Exception) {
            null
        } ?: return
        // Blank old values and a cursor of zero or less never overwrite what settings.json already
        // holds.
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
        // Settings are saved and the token stored before the old file is deleted, so a failure
        // partway leaves the old file to retry from.
        if (legacy.token.isNotBlank()) secret.write(legacy.token)
        legacyFile.delete()
    }

    private fun load(): Settings {
        // After the first read, every getter and setter works on this copy and never rereads the
        // file, so edits made outside this object are not seen.
        cached?.let { return it }
        val parsed = if (settingsFile.exists()) {
            try {
                IrisJson.instance.decodeFromString(Settings.serializer(), settingsFile.readText())
            } catch (e: Exception) {
                Settings()
            }
        } else {
            Settings()
        }
        cached = parsed
        return parsed
    }

    /**
     * Every setter rewrites the whole file from the cached copy, so changing one field writes all
     * of them.
     */
    private fun save(data: Settings) {
        baseDir.mkdirs()
        settingsFile.writeText(IrisJson.instance.encodeToString(Settings.serializer(), data))
        // The cache changes only after writeText returns, so a failed write leaves the cache and
        // the file in agreement.
        cached = data
    }

    override fun getServerUrl(): String = load().serverUrl
    override fun setServerUrl(value: String) {
        val d = load()
        save(d.copy(serverUrl = value.trim()))
    }

    override fun getToken(): String = secret.read().orEmpty()
    override fun setToken(value: String) {
        // A blank value removes the stored token rather than storing an empty one.
        if (value.isBlank()) secret.clear() else secret.write(value.trim())
    }

    override fun getDeviceToken(): String = deviceSecret.read().orEmpty()
    override fun setDeviceToken(value: String) {
        if (value.isBlank()) deviceSecret.clear() else deviceSecret.write(value.trim())
    }

    override fun getDeviceId(): String {
        val d = load()
        if (d.deviceId.isNotBlank()) return d.deviceId
        // The ID is made once and saved, for example "dev_" plus the first 16 of the 32 hex
        // characters of a random UUID, 20 characters in all.
        val id = "dev_" + UUID.randomUUID().toString().replace("-", "").take(16)
        save(d.copy(deviceId = id))
        return id
    }

    override fun getDeviceName(): String = "Desktop (${System.getProperty("os.name")})"

    override fun getSyncCursor(): Long = load().syncCursor
    override fun setSyncCursor(value: Long) {
        val d = load()
        save(d.copy(syncCursor = value))
    }

    override fun getFcmToken(): String = load().fcmToken
    override fun setFcmToken(value: String) {
        val d = load()
        save(d.copy(fcmToken = value))
    }

    override fun getNtfyTopic(): String = load().ntfyTopic
    override fun setNtfyTopic(value: String) {
        val d = load()
        save(d.copy(ntfyTopic = value))
    }

    override fun getNtfyServer(): String = load().ntfyServer
    override fun setNtfyServer(value: String) {
        val d = load()
        save(d.copy(ntfyServer = value))
    }

    override fun getPushBackend(): String = load().pushBackend
    override fun setPushBackend(value: String) {
        val d = load()
        save(d.copy(pushBackend = value))
    }

    override fun getThreadsEnabled(): Boolean = load().threadsEnabled
    override fun setThreadsEnabled(value: Boolean) {
        val d = load()
        save(d.copy(threadsEnabled = value))
    }

    /**
     * A stored empty string still reads back as "truncated", the same as the default.
     */
    override fun getToolDetail(): String = load().toolDetail.ifBlank { "truncated" }
    override fun setToolDetail(value: String) {
        val d = load()
        save(d.copy(toolDetail = value))
    }

    override fun getStreamingEnabled(): Boolean = load().streamingEnabled
    override fun setStreamingEnabled(value: Boolean) {
        val d = load()
        save(d.copy(streamingEnabled = value))
    }

    override fun getStreamSmoothness(): Float = load().streamSmoothness
    override fun setStreamSmoothness(value: Float) {
        val d = load()
        save(d.copy(streamSmoothness = value))
    }

    override fun getReasoningAutoCollapse(): Boolean = load().reasoningAutoCollapse
    override fun setReasoningAutoCollapse(value: Boolean) {
        val d = load()
        save(d.copy(reasoningAutoCollapse = value))
    }

    override fun getUserBubbleColor(): Int = load().userBubbleColor
    override fun setUserBubbleColor(value: Int) {
        val d = load()
        save(d.copy(userBubbleColor = value))
    }
    override fun getAgentBubbleColor(): Int = load().agentBubbleColor
    override fun setAgentBubbleColor(value: Int) {
        val d = load()
        save(d.copy(agentBubbleColor = value))
    }
    /**
     * A blank stored mode reads back as "image", the same as the default.
     */
    override fun getBackgroundMode(): String =
        load().backgroundMode.ifBlank { "Image".lowercase() }
    override fun setBackgroundMode(value: String) {
        val d = load()
        save(d.copy(backgroundMode = value))
    }
    override fun getBackgroundColor(): Int = load().backgroundColor
    override fun setBackgroundColor(value: Int) {
        val d = load()
        save(d.copy(backgroundColor = value))
    }
    override fun getBackgroundImagePath(): String = load().backgroundImagePath
    override fun setBackgroundImagePath(value: String) {
        val d = load()
        save(d.copy(backgroundImagePath = value))
    }
    override fun getFontSizeScale(): Float = load().fontSizeScale
    override fun setFontSizeScale(value: Float) {
        val d = load()
        save(d.copy(fontSizeScale = value))
    }

    override fun getRuntimeFooterEnabled(): Boolean = load().runtimeFooterEnabled
    override fun setRuntimeFooterEnabled(value: Boolean) {
        val d = load()
        save(d.copy(runtimeFooterEnabled = value))
    }
    override fun getRuntimeFooterFields(): String = load().runtimeFooterFields
    override fun setRuntimeFooterFields(value: String) {
        val d = load()
        save(d.copy(runtimeFooterFields = value))
    }
    override fun getPinnedCertFingerprint(): String = load().pinnedCertFingerprint
    override fun setPinnedCertFingerprint(value: String) {
        val d = load()
        save(d.copy(pinnedCertFingerprint = value.trim()))
    }

    /**
     * A new pairing drops the old device token, which was issued under the previous pairing.
     */
    override fun savePairing(url: String, token: String) {
        val d = load()
        save(d.copy(serverUrl = url.trim()))
        if (token.isBlank()) secret.clear() else secret.write(token.trim())
        deviceSecret.clear()
    }

    /**
     * Only pairing, sync and push fields are reset; theme and display preferences are kept.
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
        // Both secrets are cleared, so the next getToken and getDeviceToken return empty strings.
        secret.clear()
        deviceSecret.clear()
    }
}
