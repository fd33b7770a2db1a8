package iris.platform

/**
 * Runtime platform flag; this build always reports desktop.
 */
val isDesktop: Boolean = true
