package iris.ui.screens

import iris.data.ChatItem
import iris.data.PickerItem
import iris.state.IrisController

internal class PickerSelectAction(
    private val controller: IrisController,
    private val item: ChatItem
) : (String) -> Unit {
    /**
     * Item must be a PickerItem; the chosen value is sent with its id.
     */
    override fun invoke(value: String) = controller.selectPicker((item as PickerItem).id, value)
}
