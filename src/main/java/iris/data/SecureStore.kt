package iris.data

/** Persisted settings and pairing state. */
interface SecureStore {
    /**
     * Mutable like the other settings, so it can be changed directly without going through
     * savePairing.
     */
    var serverUrl: String
    /**
     * Kept apart from deviceToken, which holds its own per-device value.
     */
    var token: String
    /** Per-device token. */
    var deviceToken: String
    /** Fingerprint of the pinned server certificate. */
    var pinnedCertFingerprint: String
    /** Identifier of this device. */
    val deviceId: String
    /** Human-readable device name. */
    val deviceName: String
    /** Sync high-water mark. */
    var syncCursor: Long
    /** The FCM registration token. */
    var fcmToken: String
    /** ntfy topic for push. */
    var ntfyTopic: String
    /** ntfy server base URL. */
    var ntfyServer: String
    /** Which push backend is active. */
    var pushBackend: String
    /** Chat Threads feature flag. */
    var threadsEnabled: Boolean
    /** Tool transcript detail level. */
    var toolDetail: String
    /** Streaming Markdown rendering toggle. */
    var streamingEnabled: Boolean
    /** Stream smoothness of the typewriter reveal. */
    var streamSmoothness: Float
    /** Auto-collapse "Thinking" to a one-line summary once settled. */
    var reasoningAutoCollapse: Boolean
    /** Background mode. */
    var backgroundMode: String
    /** Background color ARGB (Int). */
    var backgroundColor: Int
    /** File path of user-picked background image. */
    var backgroundImagePath: String
    /** User message bubble color ARGB. */
    var userBubbleColor: Int
    /** Agent message bubble color ARGB. */
    var agentBubbleColor: Int
    /** Global font-size multiplier. */
    var fontSizeScale: Float
    /** Show per-message runtime info line. */
    var runtimeFooterEnabled: Boolean
    /** Per-message info fields to show. */
    var runtimeFooterFields: String
    /**
     * Receives the server URL and token as one pair, matching the two properties above.
     */
    fun savePairing(url: String, token: String)
    fun clear()
}
