package iris.platform

import iris.state.IrisController
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the desktop-native notification bookkeeping: the foreground flag, the active
 * controller and the notification listeners.
 */
object DesktopBridge {

    /**
     * Observers notified when the app posts a notification.
     */
    private val notificationListeners = CopyOnWriteArrayList<(String?, String, String, String?) -> Unit>()

    fun onNotification(listener: (String?, String, String, String?) -> Unit) {
        notificationListeners += listener
    }

    fun notifyListeners(chatId: String?, title: String, body: String, threadId: String?) {
        // Iterates a snapshot, so a listener added during dispatch is not called in this pass.
        for (l in notificationListeners) l(chatId, title, body, threadId)
    }

    @Volatile
    var foreground: Boolean = true
        set(v) {
            // Only a real change is stored and forwarded, so writing the same value again never
            // calls setForeground a second time.
            if (field != v) {
                field = v
                controller?.setForeground(v)
            }
        }

    @Volatile
    var controller: IrisController? = null
}
