package iris.net

import iris.media.Sha256
import iris.media.isValidMediaId
import iris.protocol.ErrorPayload
import iris.protocol.Frame
import iris.protocol.HelloAckPayload
import iris.protocol.IrisJson
import iris.protocol.MediaUploadAckPayload
import iris.util.IrisLog
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

// Per-purpose client variants. A call timeout of 0 disables the overall call limit.
fun OkHttpClient.streamClient(): OkHttpClient =
    newBuilder()
        .callTimeout(0L, TimeUnit.MILLISECONDS)
        .readTimeout(45_000L, TimeUnit.MILLISECONDS)
        .build()

/**
 * The whole call has no limit, but it fails if no data arrives for 40 s.
 */
fun OkHttpClient.pollClient(): OkHttpClient =
    newBuilder()
        .callTimeout(0L, TimeUnit.MILLISECONDS)
        .readTimeout(40_000L, TimeUnit.MILLISECONDS)
        .build()

/**
 * The 2 s cap keeps each health probe well inside the 10 s probe interval.
 */
fun OkHttpClient.healthClient(): OkHttpClient =
    newBuilder()
        .callTimeout(2_000L, TimeUnit.MILLISECONDS)
        .build()

/**
 * Allows a media call up to 300 s (5 min) from start to finish.
 */
fun OkHttpClient.mediaClient(): OkHttpClient =
    newBuilder()
        .callTimeout(300_000L, TimeUnit.MILLISECONDS)
        .build()

/**
 * Client side of the daemon's HTTP API:
 *  - `POST /v1/frame` for client→server frames.
 *  - SSE `GET /v1/events?cursor=N` for server→client frames, with `GET /v1/poll?cursor=N` as a one-shot fetch.
 */
class HttpGateway(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val token: () -> String,
    private val deviceId: String,
    // Sent as a header on every request.
    private val deviceName: String? = null,
    // Optional FCM registration token; sent as a header on every request.
    private val fcmToken: () -> String? = { null },
    // Optional ntfy topic; sent as a header on every request.
    private val ntfyTopic: () -> String? = { null },
) {
    // Per-purpose variants of the base client.
    private val healthClient = client.healthClient()
    private val streamClient = client.streamClient()
    private val pollClient = client.pollClient()
    private val mediaClient = client.mediaClient()

    // The event stream or poll being read, whose blocking read only a cancel ends.
    @Volatile private var reading: Call? = null

    /** Cancel the read in flight, shut down the clients' dispatchers and evict their connection pools. */
    fun close() {
        reading?.cancel()
        healthClient.dispatcher.executorService.shutdown()
        streamClient.dispatcher.executorService.shutdown()
        pollClient.dispatcher.executorService.shutdown()
        mediaClient.dispatcher.executorService.shutdown()
        healthClient.connectionPool.evictAll()
        streamClient.connectionPool.evictAll()
        pollClient.connectionPool.evictAll()
        mediaClient.connectionPool.evictAll()
    }

    // The token and push lambdas are read on every call, so each request carries their current
    // values. Blank optional values are left out rather than sent as empty headers.
    private fun authHeaders(): Headers {
        val b = Headers.Builder().add("Authorization", "Bearer ${token()}").add("X-Iris-Device", deviceId)
        deviceName?.takeIf { it.isNotBlank() }?.let { b.add("X-Iris-Device-Name", it) }
        fcmToken()?.takeIf { it.isNotBlank() }?.let { b.add("X-Iris-Fcm-Token", it) }
        ntfyTopic()?.takeIf { it.isNotBlank() }?.let { b.add("X-Iris-Ntfy-Topic", it) }
        b.add("X-Iris-App-Version", "0.1.3")
        return b.build()
    }

    // A response body is a frame only if it is a JSON object carrying a "type" key.
    private fun parseFrame(body: String): Frame? = try {
        // The cheap prefix check turns plain-text or HTML error bodies into null without parsing
        // them. Any parse or decode error also yields null, so callers only ever see "no frame".
        if (body.startsWith("{")) {
            val obj = IrisJson.instance.parseToJsonElement(body)
            if (obj.jsonObject.containsKey("type")) {
                IrisJson.instance.decodeFromJsonElement(Frame.serializer(), obj)
            } else {
                null
            }
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }

    /** Thrown when the daemon rejects our bearer with HTTP 401. */
    class HttpAuthException : IOException("unauthorized (HTTP 401)")

    data class PostResult(val ok: Boolean, val status: Int, val frame: Frame?)

    /** Returns accepted + any response frame. */
    suspend fun postFrame(frame: Frame): PostResult = withContext(Dispatchers.IO) {
        /**
         * This uses the base client, not one of the per-purpose variants.
         */
        val wire = IrisJson.instance.encodeToString(Frame.serializer(), frame)
        val req = Request.Builder().url("$baseUrl/v1/frame").headers(authHeaders())
            .post(wire.toRequestBody(JSON)).build()
        try {
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // A non-2xx response still has its body parsed, so an error frame from the daemon
                // reaches the caller.
                PostResult(resp.isSuccessful, resp.code, parseFrame(body))
            }
        } catch (e: Exception) {
            IrisLog.w("postFrame ${frame.type} failed: ${e.message}")
            // Status 0 marks a transport failure, as opposed to any real HTTP status.
            PostResult(false, 0, null)
        }
    }

    /**
     * Long-lived SSE consumer. Calls [onFrame] for each frame, [onCursor] as cursors advance,
     * [onHello] when a hello event arrives, [onOpen] once the stream connects and [onKeepAlive]
     * on comment lines. Suspends until the socket closes.
     */
    suspend fun events(
        cursor: Long,
        onOpen: (() -> Unit)? = null,
        onHello: (HelloAckPayload) -> Unit,
        onFrame: (Frame) -> Unit,
        onCursor: (Long) -> Unit,
        onKeepAlive: (() -> Unit)? = null,
    ) = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$baseUrl/v1/events?cursor=$cursor")
            .headers(authHeaders())
            .build()
        streamClient.newCall(req).also { reading = it }.execute().use { resp ->
            if (resp.code == 401) throw HttpAuthException()
            if (!resp.isSuccessful) throw IOException("SSE open failed: HTTP ${resp.code}")
            // Called only after a successful status, before any line is read.
            onOpen?.invoke()
            val src = resp.body?.source() ?: throw IOException("empty SSE body")
            var currentEvent: String? = null
            val dataLines = ArrayList<String>()
            while (true) {
                // A null line means end of stream, so the loop ends and the call returns normally
                // instead of throwing.
                val line = src.readUtf8Line() ?: break
                when {
                    // A blank line ends one event and dispatches its accumulated data lines. A
                    // blank line with no data lines only resets state.
                    line.isEmpty() -> {
                        if (dataLines.isNotEmpty()) {
                            // Multi-line data is rejoined with "\n", as in SSE. For example,
                            // "data: {" then "data: }" gives "{\n}".
                            val data = dataLines.joinToString("\n")
                            try {
                                val frame = IrisJson.instance.decodeFromString(Frame.serializer(), data)
                                when (currentEvent) {
                                    "hello" -> {
                                        val ack = frame.payloadAs<HelloAckPayload>()
                                            ?: HelloAckPayload()
                                        onHello(ack)
                                    }
                                    else -> onFrame(frame)
                                }
                            } catch (e: Exception) {
                                // A bad event is logged, truncated to 120 chars, and skipped; the
                                // stream stays open.
                                IrisLog.e("sse frame decode failed: $e :: ${data.take(120)}")
                            }
                        }
                        // The event name applies to one event only. It must be cleared here, or a
                        // later unnamed event could be taken as "hello".
                        currentEvent = null; dataLines.clear()
                    }
                    line.startsWith(":") -> onKeepAlive?.invoke()
                    line.startsWith("id:") -> {
                        // The id line comes before the blank line, so the cursor advances before
                        // that event's frame is dispatched. A non-numeric id is ignored.
                        line.removePrefix("id:").trim().toLongOrNull()?.let { onCursor(it) }
                    }
                    line.startsWith("event:") -> currentEvent = line.removePrefix("event:").trim()
                    // Only one space after "data:" is removed, so any further leading whitespace
                    // stays part of the payload.
                    line.startsWith("data:") -> dataLines.add(line.removePrefix("data:").removePrefix(" "))
                }
            }
        }
    }

    data class PollResult(val cursor: Long, val frames: List<Frame>)

    /** One-shot cursor fetch. */
    suspend fun poll(cursor: Long): PollResult = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$baseUrl/v1/poll?cursor=$cursor")
            .headers(authHeaders())
            .build()
        pollClient.newCall(req).also { reading = it }.execute().use { resp ->
            if (resp.code == 401) throw HttpAuthException()
            if (!resp.isSuccessful) throw IOException("poll failed: HTTP ${resp.code}")
            val obj = IrisJson.instance.parseToJsonElement(resp.body?.string().orEmpty()).jsonObject
            // A missing or non-numeric cursor keeps the requested cursor, so the caller never
            // moves backwards.
            val next = obj["cursor"]?.jsonPrimitive?.content?.toLongOrNull() ?: cursor
            // Frames that fail to decode are dropped one by one; the rest are still returned.
            val frames = obj["frames"]?.jsonArray?.mapNotNull {
                try {
                    IrisJson.instance.decodeFromJsonElement(Frame.serializer(), it)
                } catch (e: Exception) {
                    null
                }
            }.orEmpty()
            PollResult(next, frames)
        }
    }

    /**
     * Upload one blob. Metadata and ids ride in headers; the file is the raw body.
     * Returns the media ref from the server's ack.
     */
    suspend fun uploadMedia(
        path: String,
        mime: String,
        kind: String,
        filename: String,
        mediaRef: String,
    ): Result<String> =
        withContext(Dispatchers.IO) {
            val file = File(path)
            // Missing, non-regular or zero-length files fail before any request is made.
            if (!file.isFile || file.length() <= 0L) {
                return@withContext Result.failure(IllegalStateException("empty file"))
            }
            // sha256 of the file, hashed as it streams.
            val sha = Sha256()
            // The file is read twice, once here for the hash and again as the request body. It
            // must not change in between, or the sent hash won't match the body.
            file.inputStream().use { ins ->
                val buf = ByteArray(MEDIA_CHUNK_BYTES)
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    if (n > 0) sha.update(buf, 0, n)
                }
            }
            val req = Request.Builder().url("$baseUrl/v1/media")
                .headers(
                    authHeaders().newBuilder()
                        .add("X-Iris-Media-Ref", mediaRef)
                        .add("X-Iris-Media-Kind", kind)
                        .add("X-Iris-Media-Filename", filename)
                        .add("X-Iris-Media-Sha256", sha.hex())
                        .build(),
                )
                .post(file.asRequestBody(mime.toMediaType()))
                .build()
            try {
                // The early return inside use still closes the response.
                mediaClient.newCall(req).execute().use { resp ->
                    val frame = parseFrame(resp.body?.string().orEmpty())
                    if (!resp.isSuccessful) {
                        return@withContext Result.failure(
                            IllegalStateException(
                                frame?.payloadAs<ErrorPayload>()?.message
                                    ?: "upload failed: HTTP ${resp.code}",
                            ),
                        )
                    }
                    val ack = frame?.payloadAs<MediaUploadAckPayload>()
                    // Success needs both a 2xx status and an ack with ok = true. The returned ref
                    // is the server's, not the one passed in.
                    if (ack?.ok == true) Result.success(ack.mediaRef)
                    else Result.failure(IllegalStateException("upload rejected by server"))
                }
            } catch (e: Exception) {
                IrisLog.w("media upload failed: ${e.message}")
                Result.failure(e)
            }
        }

    /**
     * Download an opaque blob, streaming it chunk by chunk through [onChunk] so
     * a large file never has to fit in memory. Returns Success once every chunk was handed
     * off, or Failure on any transport or HTTP error.
     */
    suspend fun pullMedia(mediaId: String, onChunk: suspend (ByteArray) -> Unit): Result<Unit> =
        withContext(Dispatchers.IO) {
            // A corrupt/forged reference must never reach the URL path.
            if (!isValidMediaId(mediaId)) {
                // This check runs before any request is made.
                return@withContext Result.failure(IllegalStateException("invalid media id"))
            }
            val req = Request.Builder().url("$baseUrl/v1/media/$mediaId")
                .headers(authHeaders()).build()
            try {
                mediaClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        val frame = parseFrame(resp.body?.string().orEmpty())
                        return@withContext Result.failure(
                            IllegalStateException(
                                frame?.payloadAs<ErrorPayload>()?.message
                                    ?: "pull failed: HTTP ${resp.code}",
                            ),
                        )
                    }
                    // A failure partway through is returned as Failure even though earlier chunks
                    // were already handed to onChunk. Callers must discard partial output.
                    try {
                        val src = resp.body?.source() ?: throw IOException("empty body")
                        val buf = ByteArray(MEDIA_CHUNK_BYTES)
                        while (true) {
                            val n = src.read(buf)
                            if (n < 0) break
                            if (n == 0) continue
                            // The buffer is reused, so each chunk is a fresh copy that onChunk may
                            // keep.
                            onChunk(buf.copyOfRange(0, n))
                        }
                        Result.success(Unit)
                    } catch (e: Exception) {
                        Result.failure(e)
                    }
                }
            } catch (e: Exception) {
                IrisLog.w("media pull failed: ${e.message}")
                Result.failure(e)
            }
        }

    suspend fun health(): Boolean = withContext(Dispatchers.IO) {
        // Sent without auth headers. Only an exact 200 counts as healthy, and transport errors
        // propagate as exceptions.
        val req = Request.Builder().url("$baseUrl/v1/health").build()
        // `.use` closes the response so the connection goes back to the pool.
        healthClient.newCall(req).execute().use { it.body?.close(); it.code == 200 }
    }

    companion object {
        val JSON: MediaType = "application/json".toMediaType()

        // Media is streamed in 256KB chunks so a large file never sits in memory.
        private const val MEDIA_CHUNK_BYTES = 256 * 1024

        /**
         * Derive the HTTP base URL from a ws/wss URL: same host, http/https scheme,
         * port [DEFAULT_PORT]. Any other input is returned trimmed.
         */
        fun deriveHttpUrl(wsUrl: String): String {
            val trimmed = wsUrl.trim()
            if (trimmed.startsWith("wss://")) {
                val host = trimmed.removePrefix("wss://").substringBefore('/').substringBefore(':')
                return "https://$host:${DEFAULT_PORT}"
            }
            if (trimmed.startsWith("ws://")) {
                val host = trimmed.removePrefix("ws://").substringBefore('/').substringBefore(':')
                return "http://$host:${DEFAULT_PORT}"
            }
            return trimmed
        }
        const val DEFAULT_PORT = 8791
    }

}
