/*
 * Serializable payload holding a tool's index and name; ok defaults to true, while duration and
 * output_preview may be absent and decode as null.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ToolEndPayload(
    val index: Int,
    val name: String,
    val ok: Boolean = true,
    val duration: Double? = null,
    @SerialName("output_preview")
    val outputPreview: String? = null
)
