package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Optional runtime metadata: model, context usage, working directory, latency and cost. */
@Serializable
data class RuntimeMeta(
    val model: String? = null,
    @SerialName("context_pct") val contextPct: Int? = null,
    val cwd: String? = null,
    val latency: Double? = null,
    val cost: Double? = null,
)
