package iris.ui.screens

// Default per-item value for the lazy list: always null.
private object NoItemKey : (Any?) -> Nothing? {
    /**
     * The Nothing? result lets it stand in where any nullable result is expected.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
