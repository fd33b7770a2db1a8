package iris.ui.theme

/**
 * Background mode: a flat color or an image.
 */
enum class BackgroundMode { Color, Image }
