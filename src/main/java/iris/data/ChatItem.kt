package iris.data

/**
 * A row in a chat timeline.
 */
sealed interface ChatItem {
    /**
     * Tools re-attach after the first item whose id equals their anchorId.
     */
    val id: String
}
