package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Picker payload: an id, a title and the choices to show. */
@Serializable
data class PickerChoicePayload(
    @SerialName("picker_id") val pickerId: String,
    val title: String,
    val choices: List<PickerChoice> = emptyList(),
)
