package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Push registration: an FCM token and/or an ntfy topic. */
@Serializable
data class FcmRegisterPayload(
    @SerialName("fcm_token") val fcmToken: String? = null,
    @SerialName("ntfy_topic") val ntfyTopic: String? = null,
)
