/*
 * One serializable choice with a value and a label.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An omitted label takes the value's text; is_current defaults to false.
 */
@Serializable
data class PickerChoice(
    val value: String,
    val label: String = value,
    @SerialName("is_current") val isCurrent: Boolean = false,
)
