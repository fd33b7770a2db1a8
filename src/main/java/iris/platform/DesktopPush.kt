package iris.platform

import iris.state.IrisController

/**
 * Desktop counterpart of the push notification hooks: shows a system notification via
 * the platform's shell tool and informs the bridge's listeners.
 */

fun isAppForeground(): Boolean = DesktopBridge.foreground

fun postSystemNotification(chatId: String?, chatName: String?, title: String, body: String, threadId: String?) {
    // Failures of the shell tool are swallowed inside post, so listeners still hear about the
    // notification.
    DesktopNotifier.post(title, body)
    DesktopBridge.notifyListeners(chatId, title, body, threadId)
}

// Only an IrisController is kept; anything else clears the active controller.
fun setActiveController(controller: Any?) {
    // A null or non-IrisController argument leaves the bridge with no controller.
    DesktopBridge.controller = controller as? IrisController
}

fun syncNtfyListener(backend: String) {
    // No-op on desktop.
}
