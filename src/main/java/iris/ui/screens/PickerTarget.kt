/*
 * Enumerates three picker targets: user bubble, agent bubble and background.
 */
package iris.ui.screens

enum class PickerTarget {
    UserBubble,
    AgentBubble,
    Background,
}
