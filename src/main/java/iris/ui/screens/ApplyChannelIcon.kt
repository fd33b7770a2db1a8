package iris.ui.screens

import iris.platform.PickedFile
import iris.platform.encodeImageAsBase64
import iris.protocol.ChannelInfo
import iris.state.IrisController

/**
 * Encode a picked file as base64 and set it as the channel icon. No-op if
 * the encode fails, so the previous icon stays.
 */
internal suspend fun applyChannelIcon(picked: PickedFile, controller: IrisController, target: ChannelInfo) {
    // A failed encode returns before any controller call, so nothing is sent and the current icon
    // stays.
    val base64 = encodeImageAsBase64(picked.path, 256) ?: return
    // Passes the channel's existing color so only the icon changes.
    controller.setChannelIcon(target.chatId, base64, target.color)
}
