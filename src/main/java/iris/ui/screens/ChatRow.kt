package iris.ui.screens

import iris.data.ChatItem

// Row in a chat list: either a day separator or a chat item.
sealed interface ChatRow {
    val key: String

    data class Day(val day: String, val label: String) : ChatRow {
        /**
         * Prefix keeps a day key apart from an equal item id.
         */
        override val key get() = "day_$day"
    }

    data class Item(val item: ChatItem) : ChatRow {
        override val key get() = item.id
    }
}
