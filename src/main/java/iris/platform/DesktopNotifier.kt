package iris.platform

/**
 * Desktop notifications without a dependency: a non-blocking shell-out per platform.
 */
object DesktopNotifier {
    fun post(title: String, body: String) {
        try {
            val os = System.getProperty("os.name").lowercase()
            // Anything that is neither Linux nor macOS falls through to PowerShell.
            val cmd = when {
                os.contains("linux") -> listOf("notify-send", "-a", "Iris", "-c", "iris", title, body)
                // The body comes first in the AppleScript, while notify-send takes the title
                // first.
                os.contains("mac") -> listOf("osascript", "-e", """display notification "${esc(body)}" with title "${esc(title)}"""")
                // The script goes Base64-encoded (UTF-16LE, as -EncodedCommand takes it), since the
                // Windows runtime builds one command line and would strip its inner double quotes.
                else -> listOf(
                    "powershell", "-NoProfile", "-EncodedCommand",
                    java.util.Base64.getEncoder().encodeToString((
                    "Add-Type -AssemblyName System.Windows.Forms; \$n = New-Object System.Windows.Forms.NotifyIcon; " +
                        "\$n.Icon = [System.Drawing.SystemIcons]::Information; \$n.Visible = \$true; " +
                        "\$n.ShowBalloonTip(4000, \"${psEsc(title)}\", \"${psEsc(body)}\", [System.Windows.Forms.ToolTipIcon]::Info); " +
                        "Start-Sleep -Milliseconds 4500; \$n.Dispose()"
                    ).toByteArray(Charsets.UTF_16LE)),
                )
            }
            // Started without waiting, so the caller is never blocked; the merged output is never
            // read.
            ProcessBuilder(cmd).redirectErrorStream(true).start()
        } catch (_: Exception) {
            // No notification tool available — silently ignore.
        }
    }

    /**
     * Escapes for an AppleScript double-quoted string; newlines become spaces so the script stays
     * a single line.
     */
    private fun esc(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ")

    // PowerShell also treats typographic double quotes as string delimiters, so escape them too.
    private fun psEsc(s: String) = s.replace("`", "``").replace("$", "`$").replace("\"", "`\"")
        .replace("\u201C", "`\u201C").replace("\u201D", "`\u201D").replace("\u201E", "`\u201E")
        .replace("\n", " ")
}
