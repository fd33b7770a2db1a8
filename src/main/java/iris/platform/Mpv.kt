package iris.platform

import java.util.concurrent.TimeUnit

/**
 * Reports once, lazily, whether `which mpv` printed anything; an exception counts as unavailable,
 * and exit status is ignored.
 */
internal object Mpv {
    val available: Boolean by lazy {
        try {
            val p = ProcessBuilder(listOf("which", "mpv")).redirectErrorStream(true).start()
            val s = p.inputStream.bufferedReader().readText().trim()
            p.waitFor(2, TimeUnit.SECONDS)
            s.isNotBlank()
        } catch (_: Exception) { false }
    }
}
