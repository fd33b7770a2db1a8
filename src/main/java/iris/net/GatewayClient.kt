package iris.net

import iris.data.SecureStore
import iris.protocol.ChannelInfo
import iris.protocol.Frame
import iris.protocol.HelloAckPayload
import iris.protocol.ServerCaps
import iris.protocol.messageSendFrame
import iris.protocol.syncFrame
import iris.util.IrisLog
import iris.util.nowMillis
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

class GatewayClient(
    private val scope: CoroutineScope,
    internal val store: SecureStore,
) {
    sealed interface State {
        data object Disconnected : State
        data object Connecting : State
        data class Connected(
            val caps: ServerCaps,
            val channels: List<ChannelInfo>,
            val lastPushedCursor: Long = 0L,
        ) : State
        data object Reconnecting : State
        /// The pairing token was rejected (HTTP 401). Like a TLS mismatch this
        /// is terminal — retrying with the same token is pointless.
        data class AuthFailed(val message: String) : State
        /// The gateway's certificate is untrusted — nothing connects until the
        /// user confirms the new fingerprint.
        data class TlsConfirmRequired(val fingerprint: String) : State
    }

    companion object {
        /** Quiet time after which an event stream is considered stalled. */
        const val STALE_STREAM_TIMEOUT_MS = 180_000L
    }

    private val _state = MutableStateFlow<State>(State.Disconnected)
    val state: StateFlow<State> = _state.asStateFlow()

    private val _events = MutableSharedFlow<Frame>(extraBufferCapacity = 128)
    val events: SharedFlow<Frame> = _events.asSharedFlow()

    // TLS checks the gateway certificate against the stored pinned fingerprint.
    private val pinningTm = PinningTrustManager { store.pinnedCertFingerprint }
    /**
     * The 20s ping keeps the connection active and lets a dead one be detected.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .sslSocketFactory(pinningSslSocketFactory(pinningTm), pinningTm)
        .build()
    private var connectJob: Job? = null
    private var nextRequestId = 1

    val serverUrl: String
        get() = store.serverUrl

    /**
     * Ids come from callers and coroutines alike, so the counter needs the lock. Ids start at 1,
     * leaving 0 and -1 free as "not sent" markers.
     */
    private fun nextId(): Int = synchronized(this) { nextRequestId++ }

    fun start() {
        // Launch only if no connect loop is running. Counters are reset so the first state shown
        // is Connecting, not Reconnecting.
        connectJob?.takeIf { it.isActive } ?: run {
            attempt = 0
            hasConnected = false
            connectJob = scope.launch { connectLoop() }
        }
    }

    fun stop() {
        connectJob?.cancel()
        connectJob = null
        _state.value = State.Disconnected
        // Dropping the cached gateway and transport state makes the next start() pick up new
        // settings and begin again with SSE.
        http?.close()
        http = null
        httpCursor = 0L
        sseFailures = 0
        usingLongPoll = false
        lastAck = null
    }

    /// Skip the current backoff and retry now.
    fun poke() {
        // Nothing to wake when already connected. Clearing attempt also keeps the next backoff
        // short.
        if (_state.value is State.Connected) return
        attempt = 0
        wakeRequested = true
    }

    fun restart() { stop(); start() }

    @Volatile private var attempt = 0
    @Volatile private var wakeRequested = false
    private var hasConnected = false

    private suspend fun connectLoop() {
        while (currentCoroutineContext().isActive) {
            // The issued device token is preferred, falling back to the pairing token.
            val url = store.serverUrl.trim()
            val tok = store.deviceToken.ifBlank { store.token }
            if (url.isBlank() || tok.isBlank()) {
                _state.value = State.Disconnected
                return
            }
            // Once any session has succeeded, later attempts show Reconnecting.
            _state.value = if (hasConnected) State.Reconnecting else State.Connecting
            // If the credentials went blank since the check above, loop back so that check sets
            // Disconnected and exits.
            val gw = httpGateway() ?: continue
            // The health probe is network I/O and can throw instead of
            // returning false. Surface a TLS pin mismatch, otherwise treat it
            // as unhealthy and fall through to backoff.
            val healthy = try {
                gw.health()
            } catch (e: Exception) {
                // failTls has already set TlsConfirmRequired, and retrying with the same pin
                // cannot succeed.
                if (failTls(e)) return
                false
            }
            if (!healthy) {
                attempt++
                backoffOrWake(backoffMs(attempt))
                continue
            }
            // Healthy: mark Connected, carrying forward the last caps and
            // channels so the session header doesn't reset on every reconnect.
            attempt = 0
            hasConnected = true
            sseFailures = 0
            usingLongPoll = false
            // Resume from the persisted cursor so frames are not replayed from the start.
            httpCursor = store.syncCursor
            // Restart the quiet-time clock so a fresh session isn't judged stalled by an old
            // timestamp.
            lastFrameMs = nowMs()
            val prev = (_state.value as? State.Connected)
            _state.value = State.Connected(
                caps = prev?.caps ?: ServerCaps(),
                channels = prev?.channels ?: emptyList(),
                lastPushedCursor = prev?.lastPushedCursor ?: 0L,
            )
            // Runs until the receive loop ends (cancellation, auth failure or
            // TLS mismatch).
            coroutineScope { connectLoopBody(gw, this) }
            // An auth or TLS failure ends reconnecting for good. Any other exit from the receive
            // loop goes round again to a fresh health probe.
            if (_state.value is State.AuthFailed || _state.value is State.TlsConfirmRequired) return
        }
    }

    // ---- HTTP transport -----------------------------------------------------

    private var http: HttpGateway? = null
    @Volatile private var httpCursor: Long = 0L
    // Consecutive SSE failures; 2 in a row falls back to long-poll so a broken
    // streaming path can't wedge the app.
    private var sseFailures = 0
    private var usingLongPoll = false
    @Volatile private var lastAck: HelloAckPayload? = null

    /** A usable gateway for the current stored credentials (created once and
     *  cached), or null if the URL or token is blank. */
    private fun httpGateway(): HttpGateway? = synchronized(this) {
        val url = store.serverUrl.trim()
        val tok = store.deviceToken.ifBlank { store.token }
        if (url.isBlank() || tok.isBlank()) return@synchronized null
        // Built once and cached, so its base URL is fixed at creation. A changed server URL takes
        // effect only after stop() clears the cache. The token is read afresh on each request.
        http ?: HttpGateway(
            client = client,
            baseUrl = HttpGateway.deriveHttpUrl(url),
            token = { store.deviceToken.ifBlank { store.token } },
            deviceId = store.deviceId,
            deviceName = store.deviceName,
            fcmToken = { store.fcmToken.ifBlank { null } },
            ntfyTopic = { store.ntfyTopic.ifBlank { null } },
        ).also { http = it }
    }

    /** Event read loop: SSE while it works, falling back to long-poll after two
     *  consecutive SSE failures, retrying with backoff. A 401 is terminal —
     *  treat the credential as dead. */
    internal suspend fun httpReceiveLoop(gw: HttpGateway) {
        var backoff = 1_000L
        while (currentCoroutineContext().isActive) {
            if (usingLongPoll) {
                try {
                    val res = gw.poll(httpCursor)
                    res.frames.forEach { emitHttpFrame(it) }
                    // The cursor only moves forward. A poll that reports an older cursor never
                    // rewinds it.
                    if (res.cursor > httpCursor) httpCursor = res.cursor
                    // A successful poll means the gateway is reachable again.
                    restoreConnected()
                } catch (e: HttpGateway.HttpAuthException) {
                    _state.value = State.AuthFailed("gateway rejected the pairing token (HTTP 401)")
                    return
                } catch (e: Exception) {
                    if (failTls(e)) return
                    markStreamLost()
                    IrisLog.w("http poll failed: ${e.message}")
                    delay(backoff)
                    // Doubling gives 1s, 2s, 4s, 8s, then a 15s cap.
                    backoff = (backoff * 2).coerceAtMost(15_000L)
                }
            } else {
                // Read the SSE stream from httpCursor until it ends, then reattach.
                try {
                    gw.events(
                        cursor = httpCursor,
                        onHello = { onHttpHello(it) },
                        onFrame = { emitHttpFrame(it) },
                        onCursor = { if (it > httpCursor) httpCursor = it },
                        // Any parsed chunk proves the stream is alive.
                        onKeepAlive = { lastFrameMs = nowMs() },
                    )
                    // Server ended the stream cleanly → brief reconnect.
                    backoff = 1_000L
                    delay(backoff)
                } catch (e: HttpGateway.HttpAuthException) {
                    _state.value = State.AuthFailed("gateway rejected the pairing token (HTTP 401)")
                    return
                } catch (e: Exception) {
                    if (failTls(e)) return
                    sseFailures++
                    markStreamLost()
                    // The second failure in a row switches to long-poll at once, with no delay.
                    // Only a healthy reconnect in connectLoop or stop() resets sseFailures, so
                    // long-poll stays in use for the rest of this receive loop.
                    if (sseFailures >= 2) { usingLongPoll = true; continue }
                    IrisLog.w("sse read failed: ${e.message}")
                    delay(backoff)
                    backoff = (backoff * 2).coerceAtMost(15_000L)
                }
            }
        }
    }

    /** The hello arrives on the event stream: adopt its device token, caps,
     *  channels and cursor, and mark the session Connected. */
    private fun onHttpHello(ack: HelloAckPayload) {
        lastAck = ack
        // Persist the issued device token only when it is non-blank and differs, which avoids
        // needless writes.
        if (ack.deviceToken.isNotBlank() && ack.deviceToken != store.deviceToken) {
            store.deviceToken = ack.deviceToken
        }
        val connected = State.Connected(ack.serverCaps, ack.channels, ack.lastPushedCursor)
        _state.value = connected
        // Catch up from our cursor if the gateway is ahead.
        val local = store.syncCursor
        // Only request a sync when the gateway's cursor is ahead of ours. It is launched
        // separately so the hello callback never blocks the stream reader.
        if (local < ack.syncCursor) {
            val id = nextId()
            scope.launch { httpGateway()?.postFrame(syncFrame(id, local)) }
        }
        onHelloAck?.invoke(connected)
    }

    /**
     * Invoked with the fresh session on every hello ack, and whenever the
     * stream recovers from Reconnecting.
     */
    var onHelloAck: ((State.Connected) -> Unit)? = null

    /** Time of the last frame or chunk read from the event stream. */
    @Volatile internal var lastFrameMs: Long = 0L

    /** Mark the stream lost for the UI: Connected becomes Reconnecting. */
    private fun markStreamLost() {
        // Only a live session is downgraded. Other states are left as they are.
        if (_state.value is State.Connected) _state.value = State.Reconnecting
    }

    /** If the UI was parked at Reconnecting, restore Connected from the cached
     *  hello ack (or defaults when there is none). */
    private fun restoreConnected() {
        // Only recover from Reconnecting, so an auth or TLS failure state is never overwritten.
        if (_state.value !is State.Reconnecting) return
        val ack = lastAck
        val connected = if (ack != null) {
            State.Connected(ack.serverCaps, ack.channels, ack.lastPushedCursor)
        } else {
            State.Connected(ServerCaps(), emptyList(), 0L)
        }
        _state.value = connected
        onHelloAck?.invoke(connected)
    }

    private fun emitHttpFrame(frame: Frame) {
        lastFrameMs = nowMs()
        // tryEmit never suspends. It fails only when a subscriber lags by more than the 128-frame
        // extra buffer; with no subscribers it succeeds and the frame is simply not delivered.
        if (!_events.tryEmit(frame)) {
            // Never block the reader/poll loop on a slow collector; log the drop.
            IrisLog.e("events buffer full — dropped frame ${frame.type} (id=${frame.id})")
        }
    }

    private fun handlePostResult(res: HttpGateway.PostResult?) {
        // A post can carry a reply frame; deliver it like any frame.
        res?.frame?.let { emitHttpFrame(it) }
        // A 401 on any post marks the pairing token dead, as on the event stream.
        if (res?.status == 401) {
            _state.value = State.AuthFailed("gateway rejected the pairing token (HTTP 401)")
        }
    }

    /// A gateway cert mismatch gets its own surfaceable state instead of
    /// folding into the generic "unreachable" error; returns whether `e` was
    /// that mismatch (setting the state as a side effect) so callers can
    /// early-return — every retry from here is doomed.
    internal fun failTls(e: Exception): Boolean {
        val tls = tlsFingerprintRequired(e) ?: return false
        IrisLog.w("tls: untrusted gateway certificate (fingerprint ${tls.fingerprint})")
        _state.value = State.TlsConfirmRequired(tls.fingerprint)
        return true
    }

    fun sendMessage(
        chatId: String,
        text: String,
        threadId: String? = null,
        mediaRefs: List<String> = emptyList(),
        autoThread: Boolean = false,
        /// Response status from the HTTP POST, or `0` when nothing was sent.
        onResult: ((Int) -> Unit)? = null,
    ) {
        // Nothing is posted unless Connected, and the caller hears 0.
        if (_state.value !is State.Connected) { onResult?.invoke(0); return }
        val id = nextId()
        scope.launch {
            val res = httpGateway()?.postFrame(
                messageSendFrame(id, chatId, text, threadId, mediaRefs, autoThread),
            )
            handlePostResult(res)
            onResult?.invoke(res?.status ?: 0)
        }
    }

    /** Upload a media file over HTTP; fails when no gateway is configured. */
    suspend fun uploadMedia(
        path: String, mime: String, kind: String, filename: String, mediaRef: String,
    ): Result<String> {
        val http = httpGateway() ?: return Result.failure(IllegalStateException("not connected"))
        return http.uploadMedia(path, mime, kind, filename, mediaRef)
    }

    /// Serialises media pulls so they run one at a time.
    private val pullMutex = Mutex()

    /** Pull a media blob, streaming its chunks to `onChunk`. */
    suspend fun pullMedia(
        mediaId: String, onChunk: suspend (ByteArray) -> Unit,
    ): Result<Unit> = pullMutex.withLock {
        val http = httpGateway() ?: return@withLock Result.failure(IllegalStateException("not connected"))
        http.pullMedia(mediaId) { pullMediaChunk(it, onChunk) }
    }

    /** POST any frame (e.g. a permission policy update). Returns its id. */
    fun sendFrame(frame: Frame): Int {
        // -1 means the frame was not sent. When it is sent, the frame's own id is replaced by a
        // fresh one.
        if (_state.value !is State.Connected) return -1
        val id = nextId()
        scope.launch { handlePostResult(httpGateway()?.postFrame(frame.copy(id = id))) }
        return id
    }

    /**
     * Validate a URL and token before they are persisted: probe health, then
     * wait up to 10s for the event stream to open. Network errors come back
     * as a failure Result.
     */
    suspend fun testHello(
        url: String, token: String,
    ): Result<Unit> {
        val gw = HttpGateway(
            client = client,
            baseUrl = HttpGateway.deriveHttpUrl(url),
            token = { token },
            deviceId = store.deviceId,
            deviceName = store.deviceName,
            fcmToken = { store.fcmToken.ifBlank { null } },
            ntfyTopic = { store.ntfyTopic.ifBlank { null } },
        )
        // NETWORK I/O — a thrown error on an unreachable gateway must come
        // back as a readable failure Result, not crash the caller.
        return try {
            if (!gw.health()) return Result.failure(IllegalStateException("gateway unreachable"))
            val opened = CompletableDeferred<Unit>()
            // Run the stream in its own job so the finally block can cancel it whatever the
            // outcome.
            // The stream's error is forwarded so the await below rethrows it and it is
            // classified there.
            val job = scope.launch { testHelloJob(gw, opened) }
            try {
                // On timeout this returns null rather than throwing.
                val open = withTimeoutOrNull(10_000L) { awaitOpened(opened) }
                if (open == null) Result.failure(IllegalStateException("timeout opening the event stream"))
                else Result.success(Unit)
            } catch (e: HttpGateway.HttpAuthException) {
                Result.failure(IllegalStateException("unauthorized — check the pairing token"))
            } catch (e: CancellationException) {
                // Rethrow so cancellation is not turned into a failure Result by the catch below.
                throw e
            } catch (e: Exception) {
                // A certificate mismatch gets its own reason.
                Result.failure(
                    tlsFingerprintRequired(e) ?: IllegalStateException("connection failed: ${e.message}"),
                )
            } finally {
                job.cancel()
            }
        } catch (e: Exception) {
            Result.failure(tlsFingerprintRequired(e) ?: e)
        }
    }

    private suspend fun backoffOrWake(ms: Long) {
        var remaining = ms
        while (remaining > 0 && currentCoroutineContext().isActive) {
            // Sleep in 500 ms slices so a poke() cuts the wait within about half a second. The
            // last slice is shortened to what remains, and the loop ends once remaining reaches
            // zero or below.
            delay(500L.coerceAtMost(remaining))
            if (wakeRequested) { wakeRequested = false; return }
            remaining -= 500L
        }
    }

    private fun backoffMs(attempt: Int): Long {
        // Attempt is capped at 5, so the base runs 2s, 4s, 8s, 16s, then 32s clipped to 30s. A
        // jitter of 0–499 ms is added; attempt 3 gives 8000–8499 ms.
        val base = 1_000L * (1 shl attempt.coerceAtMost(5))
        val capped = base.coerceAtMost(30_000L)
        return capped + Random.nextLong(0, 500)
    }

    /** Wall-clock milliseconds. */
    internal fun nowMs(): Long = nowMillis()
}

// Body of GatewayClient's HTTP connect loop: runs the receive loop and probes
// gateway health at a fixed interval. The receive loop is cancelled on a TLS
// failure, on repeated failed probes or on a stale stream, and is then joined.
internal suspend fun GatewayClient.connectLoopBody(
    gw: HttpGateway,
    scope: CoroutineScope,
) {
    val healthProbeIntervalMs = 10_000L
    val healthFailuresBeforeReconnect = 2
    val receiveLoop: Job =
        scope.launch {
            httpReceiveLoop(gw)
        }

    var healthFailures = 0
    while (receiveLoop.isActive) {
        delay(healthProbeIntervalMs)
        val healthy =
            try {
                gw.health()
            } catch (e: Exception) {
                // A TLS failure stops the loop at once and is not counted as a failed probe.
                if (failTls(e)) {
                    receiveLoop.cancel()
                    break
                }
                false
            }
        healthFailures =
            if (healthy) {
                0
            } else {
                healthFailures + 1
            }
        // Two failed probes in a row trigger a reconnect; a healthy probe resets the count. At 10
        // s per probe, that takes about 20 s.
        if (healthFailures >= healthFailuresBeforeReconnect) {
            receiveLoop.cancel()
            break
        }

        // Detect a silently wedged receive stream: health stays green but no
        // frame has arrived for too long.
        val last = lastFrameMs
        // A value of 0 skips the check, so a stream that has never delivered a frame is never
        // judged stale.
        if (last > 0L && nowMs() - last > GatewayClient.STALE_STREAM_TIMEOUT_MS) {
            IrisLog.w("receive stream stale (no frames for ${GatewayClient.STALE_STREAM_TIMEOUT_MS}ms); forcing reconnect")
            receiveLoop.cancel()
            break
        }
    }
    // Returns only after the receive loop has finished, whether it was cancelled here or ended on
    // its own.
    receiveLoop.join()
}

// Waits until the events stream reports that it has opened.
internal suspend fun awaitOpened(opened: CompletableDeferred<Unit>) {
    // Rethrows the exception if the signal was completed exceptionally.
    opened.await()
}

// Opens the events stream from the stored sync cursor; only the open signal is
// used, failures complete the signal exceptionally.
internal suspend fun GatewayClient.testHelloJob(
    gw: HttpGateway,
    opened: CompletableDeferred<Unit>,
) {
    try {
        gw.events(
            store.syncCursor,
            {
                // A second complete is ignored, so repeated open callbacks are harmless.
                opened.complete(Unit)
            },
            {},
            {},
            {},
        )
    } catch (e: Exception) {
        // Has no effect if the stream already opened, so a later failure is dropped here.
        opened.completeExceptionally(e)
    }
}

// Forwards each pulled media chunk to the caller's consumer.
internal suspend fun pullMediaChunk(chunk: ByteArray, onChunk: suspend (ByteArray) -> Unit) {
    // The consumer runs in this coroutine, so the caller waits until it returns.
    onChunk.invoke(chunk)
}
