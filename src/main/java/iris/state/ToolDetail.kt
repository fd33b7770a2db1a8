/*
 * Three detail levels for tool texts, with a forgiving lookup by name.
 */
package iris.state

/** Tool texts detail level. */
enum class ToolDetail {
    EVERYTHING,
    TRUNCATED,
    NOTHING;

    companion object {
        /**
         * Ignores case, and unknown names give TRUNCATED.
         */
        fun fromName(name: String): ToolDetail =
            entries.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: TRUNCATED
    }
}
