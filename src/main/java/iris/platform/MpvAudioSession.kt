/*
 * Plays a local audio file in an mpv child process and controls it through mpv's JSON IPC over a
 * Unix domain socket. start launches mpv with its own socket path, then connectIpc retries until
 * the socket accepts a connection. After that, poll, setPaused and seekTo write newline-terminated
 * JSON commands through send, and poll reads replies with readLineOrNull, which keeps leftover
 * text in lineBuffer between calls. stop closes the channel, ends the process and deletes the
 * socket file. start, poll, setPaused and seekTo swallow their exceptions, so a missing mpv only
 * leaves poll's defaults.
 */
package iris.platform

import java.io.File
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** mpv local-file audio session over JSON-IPC.
 *  Java UnixDomainSocketAddress + SocketChannel (blocking reads); no daemon threads. */
class MpvAudioSession(private val path: String) {
    private var process: Process? = null
    private var channel: SocketChannel? = null
    /**
     * The pid plus a random ten-digit number keeps concurrent sessions and processes from sharing
     * one socket file.
     */
    private val socketPath =
        "/tmp/iris-mpv-${ProcessHandle.current().pid()}-${Random.nextLong(1_000_000_000, 9_999_999_999)}.sock"
    /**
     * Holds text read past the last newline, so a reply split across reads, or several replies in
     * one read, carry over to the next readLineOrNull call.
     */
    private val lineBuffer = StringBuilder()
    private val json = Json { ignoreUnknownKeys = true }

    fun start() {
        try {
            process = ProcessBuilder(
                "mpv", "--no-video", "--really-quiet", "--no-terminal",
                "--input-ipc-server=$socketPath", path,
            ).redirectErrorStream(true).start()
            connectIpc()
        } catch (_: Exception) { /* mpv missing or failed; audio is best-effort */ }
    }

    private fun connectIpc() {
        // Up to 20 tries 150 ms apart, about three seconds, because mpv creates the socket some
        // time after launch.
        repeat(20) {
            try {
                val ch = SocketChannel.open(StandardProtocolFamily.UNIX)
                // A failed attempt closes its channel, so the retries leak no descriptors.
                try { ch.connect(UnixDomainSocketAddress.of(File(socketPath).toPath())) } catch (e: Exception) { ch.close(); throw e }
                channel = ch
                return
            } catch (_: Exception) { Thread.sleep(150) }
        }
        // never connected: playback is unsynced and poll() will return defaults
    }

    /** (positionSec, durationSec, paused); 0.0, 0.0 and false for anything mpv did not report. */
    fun poll(): Triple<Double, Double, Boolean> {
        var pos = 0.0
        var dur = 0.0
        var pause = false
        if (channel == null) return Triple(pos, dur, pause)
        try {
            send(listOf("get_property", "time-pos"), "p1")
            send(listOf("get_property", "duration"), "p2")
            send(listOf("get_property", "pause"), "p3")
            // The deadline is checked only between lines, so the loop ends once all three ids have
            // answered, the time has passed, or no complete line is available.
            val deadline = System.currentTimeMillis() + 250
            val answers = LinkedHashMap<String, JsonObject>()
            while (System.currentTimeMillis() < deadline && answers.size < 3) {
                val line = readLineOrNull() ?: break
                if (line.isBlank()) continue
                try {
                    val el = json.parseToJsonElement(line).jsonObject
                    val rid = el["request_id"]?.jsonPrimitive?.content
                    // Replies are keyed by id, so their order does not matter; lines without a
                    // request_id are dropped.
                    if (rid != null) answers[rid] = el
                } catch (_: Exception) {}
            }
            answers["p1"]?.get("data")?.jsonPrimitive?.content?.toDoubleOrNull()?.let { pos = it }
            answers["p2"]?.get("data")?.jsonPrimitive?.content?.toDoubleOrNull()?.let { dur = it }
            // toBooleanStrictOrNull accepts only "true" or "false".
            answers["p3"]?.get("data")?.jsonPrimitive?.content?.toBooleanStrictOrNull()?.let { pause = it }
        } catch (_: Exception) {}
        return Triple(pos, dur, pause)
    }

    /**
     * No request id is sent; poll looks up only p1 to p3, so any reply it reads for this command
     * is ignored.
     */
    fun setPaused(p: Boolean) { try { send(listOf("set", "pause", if (p) "yes" else "no"), null) } catch (_: Exception) {} }
    fun seekTo(seconds: Double) { try { send(listOf("seek", seconds.toString(), "absolute"), null) } catch (_: Exception) {} }
    fun stop() {
        try { channel?.close() } catch (_: Exception) {}
        process?.destroy()
        try { File(socketPath).delete() } catch (_: Exception) {}
    }

    private fun send(cmd: List<String>, requestId: String?) {
        val ch = channel ?: return
        val obj = buildJsonObject {
            put("command", buildJsonArray { cmd.forEach { add(JsonPrimitive(it)) } })
            if (requestId != null) put("request_id", JsonPrimitive(requestId))
        }
        val bytes = (obj.toString() + "\n").toByteArray(Charsets.UTF_8)
        ch.write(ByteBuffer.wrap(bytes))
    }

    private fun readLineOrNull(): String? {
        val ch = channel ?: return null
        // an earlier read may already have buffered a complete line
        var idx = lineBuffer.indexOf("\n")
        if (idx < 0) {
            val buf = ByteBuffer.allocate(4096)
            while (true) {
                // A zero-byte read sleeps 20 ms and tries again; -1 means mpv closed the socket.
                val n = ch.read(buf)
                if (n == -1) return null
                if (n > 0) break
                Thread.sleep(20)
            }
            buf.flip()
            val bytes = ByteArray(buf.remaining())
            buf.get(bytes)
            lineBuffer.append(String(bytes, Charsets.UTF_8))
            idx = lineBuffer.indexOf("\n")
            // A partial line stays buffered and null is returned, which ends poll's loop.
            if (idx < 0) return null
        }
        val line = lineBuffer.substring(0, idx)
        // Removes the returned line together with its newline.
        lineBuffer.delete(0, idx + 1)
        return line
    }
}
