package iris.data

import iris.protocol.PickerChoice
import kotlinx.serialization.Serializable

/** A choice prompt the agent emitted for the user to choose one option of. */
@Serializable
data class PickerItem(
    override val id: String,
    val title: String,
    val choices: List<PickerChoice> = emptyList(),
    val ts: Long = 0L,
    /** The chosen option, or null while still pending. */
    val selected: String? = null,
) : ChatItem
