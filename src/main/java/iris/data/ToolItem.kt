package iris.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A tool-call chip. [preview] is a short one-liner for the call; [args] holds
 * the call's JSON args. [done] indicates the call's status: false =
 * pending/in-flight, true = completed (successfully or not, based on [ok]).
 */
@Serializable
data class ToolItem(
    override val id: String,
    val index: Int,
    val name: String,
    val preview: String? = null,
    val args: JsonElement? = null,
    val emoji: String? = null,
    val note: String? = null,
    /** False → tool call is pending/in-flight; True → completed. */
    val done: Boolean = false,
    /** True → completed successfully; False → error. */
    val ok: Boolean = true,
    /** Duration of the tool call; null until it is known. */
    val duration: Double? = null,
    /** Preview of the tool's output. */
    val outputPreview: String? = null,
    val anchorId: String? = null,
    /** True while the call runs; false once it ended or was interrupted. */
    val running: Boolean = false,
) : ChatItem
