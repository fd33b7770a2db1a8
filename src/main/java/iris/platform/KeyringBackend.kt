/*
 * Keeps one secret in the OS keyring by running the macOS security tool or Linux secret-tool as
 * child processes, keyed by service on macOS and by the app attribute on Linux. The platform is
 * fixed from os.name at construction; read, write and clear use the security command when isMac
 * and the secret-tool one otherwise. Exceptions are swallowed, so on failure read yields null and
 * write and clear do nothing.
 */
package iris.platform

internal class KeyringBackend(
    private val service: String,
    private val label: String,
    private val attr: String,
) {
    private val os = System.getProperty("os.name").lowercase()
    private val isMac = os.contains("mac")
    private val isLinux = os.contains("linux")

    /**
     * Checked once on first access; Windows and other systems are never available.
     */
    val available: Boolean by lazy {
        when {
            isMac -> true
            isLinux -> which("secret-tool") != null
            else -> false
        }
    }

    fun read(): String? = try {
        val cmd = if (isMac) listOf("security", "find-generic-password", "-a", "iris", "-s", service, "-w")
        else listOf("secret-tool", "lookup", "app", attr)
        out(cmd)
    } catch (_: Exception) { null }

    fun write(value: String) {
        try {
            val cmd = if (isMac) listOf("security", "add-generic-password", "-U", "-a", "iris", "-s", service, "-w")
            else listOf("secret-tool", "store", "--label=$label", "app", attr)
            val p = ProcessBuilder(cmd).start()
            // The secret goes in on stdin, and closing it ends the input so the tool can finish
            // before waitFor.
            p.outputStream.use { it.write(value.toByteArray()) }
            p.waitFor()
        } catch (_: Exception) {}
    }

    fun clear() {
        try {
            val cmd = if (isMac) listOf("security", "delete-generic-password", "-a", "iris", "-s", service)
            else listOf("secret-tool", "clear", "app", attr)
            ProcessBuilder(cmd).inheritIO().start().waitFor()
        } catch (_: Exception) {}
    }

    private fun out(cmd: List<String>): String? {
        val p = ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // All output is read before waitFor, so a full pipe cannot stall the child. Stderr is
        // discarded, so an error message is never taken for the secret; a failed lookup or blank
        // output yields null.
        val s = p.inputStream.bufferedReader().readText().trim()
        if (p.waitFor() != 0) return null
        return s.ifBlank { null }
    }

    /**
     * Exit status is ignored; blank output or an exception gives null.
     */
    private fun which(bin: String): String? = try {
        val p = ProcessBuilder(listOf("which", bin)).redirectErrorStream(true).start()
        val s = p.inputStream.bufferedReader().readText().trim()
        p.waitFor()
        s.ifBlank { null }
    } catch (_: Exception) { null }
}
