package iris.ui.screens

import iris.data.ChatItem
import iris.state.IrisController

internal class PickerSelectAction(
    private val controller: IrisController,
    private val item: ChatItem
) : (String) -> Unit {
    /**
     * The chosen value is sent with the picker's id.
     */
    override fun invoke(value: String) = controller.selectPicker(item.id, value)
}
