package iris.ui.theme

/**
 * Catalogued backdrop identifier, addressed by a `backdrop://<id>` path.
 * Order of [ALL] is the catalogue order.
 */
data class Backdrop(val id: String, val name: String) {
    /** Canonical path of this backdrop. Always `backdrop://<id>`. */
    val path: String get() = "$PATH_PREFIX$id"

    companion object {
        const val PATH_PREFIX: String = "backdrop://"

        /** Default backdrop; first entry of [ALL]. */
        val DEFAULT: Backdrop = Backdrop("pexels-alexsample-12368637", "Alex Sample")

        val ALL: List<Backdrop> = listOf(
            DEFAULT,
            Backdrop("pexels-blakesample-12049700", "Blake Sample"),
            Backdrop("pexels-caseysample-27940302", "Casey Sample"),
            Backdrop("pexels-drew-sample-644774196-32490483", "Drew Sample"),
            Backdrop("pexels-eden23-8060218", "Eden"),
            Backdrop("pexels-finn-29390703", "Finn"),
        )

        /**
         * Null, empty or whitespace-only paths fail before the prefix check.
         */
        fun isBackdropPath(path: String?): Boolean =
            !path.isNullOrBlank() && path.startsWith(PATH_PREFIX)

        /**
         * Needs an exact full-path match, so an uncatalogued id under the prefix also yields null.
         */
        fun fromPath(path: String?): Backdrop? {
            if (!isBackdropPath(path)) return null
            return ALL.firstOrNull { it.path == path }
        }
    }
}
