// A small stand-in for the gateway that the Iris desktop app pairs with. It is not the real gateway.
// It speaks the app's HTTP protocol on 127.0.0.1 (frames over POST /v1/frame, SSE on /v1/events, long-poll
// on /v1/poll, media upload and download), so the app can be started, paired and used without the real one.
// Channels and threads, messages per chat and thread, uploads with their files, pickers, the id counter and a
// cursor over the frames sent to the clients are kept in a state folder (state.json and media/), written as
// they change and read at start; the frames themselves are kept in memory only. A message gets a streamed
// reply that is made from its text.
// What only a real agent would start (tool calls, todos, pickers, notifications and so on) a run sends
// through POST /v1/stub/emit.
package iris.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class GatewayStub private constructor(private val pairingToken: String, val https: Boolean, stateDir: Path) {

    /** One frame for the clients: [cursor] is null for pushed-only frames, [device] limits it to one device. */
    private class Entry(val seq: Long, val frame: JsonObject, val cursor: Long?, val device: String?)

    private class Chan(
        val chatId: String, var name: String, val kind: String, val parent: String?, val auto: Boolean,
        val created: Double = System.currentTimeMillis() / 1000.0,
    ) {
        var isDefault = false
        var favorite = false
        var icon: String? = null
        var color: String? = null
        var automation = false

        fun json() = buildJsonObject {
            put("chat_id", chatId); put("name", name); put("kind", kind); put("is_default", isDefault)
            parent?.let { put("parent_chat_id", it) }
            put("archived", false); put("created", created); put("auto", auto); put("favorite", favorite)
            icon?.let { put("icon", it) }
            color?.let { put("color", it) }
            put("automation", automation)
        }
    }

    /** A stored message; [extra] holds the assistant's reasoning, model, tokens and runtime. */
    private class Msg(
        val id: String, val chatId: String, val threadId: String?, val role: String, val text: String,
        val ts: Long, val media: List<Upload>, val extra: JsonObject = JsonObject(emptyMap()),
    ) {
        fun json() = JsonObject(
            buildJsonObject {
                put("message_id", id); put("role", role); put("text", text); put("ts", ts)
                put("media", JsonArray(media.map { it.ref() }))
            } + extra,
        )
    }

    private class Upload(
        val id: String, val kind: String, val mime: String, val size: Long, val filename: String, val file: Path,
    ) {
        fun ref() = buildJsonObject {
            put("media_id", id); put("kind", kind); put("mime", mime); put("size", size); put("filename", filename)
        }
    }

    // All state below is guarded by [lock]; [changed] is signalled whenever a frame is added.
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val log = ArrayList<Entry>()
    private var seq = 0L
    private var cursor = 0L
    private var counter = 0L
    private val channels = LinkedHashMap<String, Chan>()
    private val messages = ArrayList<Msg>()
    private val uploads = HashMap<String, Upload>()
    private val pollSeen = HashMap<String, Long>()
    private val pickers = HashMap<String, Pair<String, String?>>()
    private val pushRegistrations = HashMap<String, JsonObject>()

    @Volatile private var running = true
    private val random = SecureRandom()
    private val stateFile: Path = stateDir.resolve("state.json")
    private val mediaDir: Path = stateDir.resolve("media")
    private val agent: ExecutorService = Executors.newSingleThreadExecutor { daemon(it, "stub-agent") }
    private val httpExec: ExecutorService = Executors.newCachedThreadPool { daemon(it, "stub-http") }
    private lateinit var server: HttpServer

    /** The self-signed certificate served with https, made at start; null for http. */
    var certificate: X509Certificate? = null
        private set

    val port: Int get() = server.address.port
    val url: String get() = "${if (https) "https" else "http"}://127.0.0.1:$port"

    /** SHA-256 of the certificate, hex pairs joined by ':'; null for http. */
    val certificateSha256: String?
        get() = certificate?.let { c ->
            MessageDigest.getInstance("SHA-256").digest(c.encoded).joinToString(":") { "%02X".format(it) }
        }

    init {
        Files.createDirectories(mediaDir)
        if (Files.exists(stateFile)) {
            load()
        } else {
            channels["default"] = Chan("default", "General", "channel", null, false).apply { isDefault = true }
        }
    }

    private fun listen(port: Int) {
        val addr = InetSocketAddress("127.0.0.1", port)
        server = if (https) {
            val held = HeldCertificate.Builder()
                .commonName("127.0.0.1")
                .addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName("localhost")
                .build()
            certificate = held.certificate
            val tls = HandshakeCertificates.Builder().heldCertificate(held).build()
            HttpsServer.create(addr, 0).apply { httpsConfigurator = HttpsConfigurator(tls.sslContext()) }
        } else {
            HttpServer.create(addr, 0)
        }
        server.executor = httpExec
        route("/v1/health", auth = false) { reply(it, 200, buildJsonObject { put("ok", true) }) }
        route("/v1/events") { events(it) }
        route("/v1/poll") { poll(it) }
        route("/v1/frame") { ex ->
            val f = readFrame(ex) ?: return@route
            val (code, body) = lock.withLock { handle(f, device(ex)) }
            reply(ex, code, body)
        }
        route("/v1/media") { ex -> if (ex.requestMethod == "POST") upload(ex) else download(ex) }
        route("/v1/stub/emit") { ex ->
            val f = readFrame(ex) ?: return@route
            val c = emit(f)
            reply(ex, 200, buildJsonObject { put("ok", true); put("cursor", c) })
        }
        server.start()
    }

    /** Stops serving, ends open streams and the agent. */
    fun stop() {
        running = false
        lock.withLock { changed.signalAll() }
        server.stop(0)
        httpExec.shutdownNow()
        agent.shutdownNow()
    }

    // ---- plumbing -------------------------------------------------------------------------------

    private fun daemon(r: Runnable, name: String) = Thread(r, name).apply { isDaemon = true }

    private fun route(path: String, auth: Boolean = true, handler: (HttpExchange) -> Unit) {
        server.createContext(path) { ex ->
            try {
                if (auth && !authorized(ex)) {
                    reply(ex, 401, errorFrame(null, "unauthorized", "missing or unknown bearer token"))
                } else {
                    handler(ex)
                }
            } catch (e: IOException) {
                // The client went away; nothing to answer.
            } catch (e: Exception) {
                runCatching { reply(ex, 500, errorFrame(null, "internal", e.toString())) }
            } finally {
                ex.close()
            }
        }
    }

    private fun authorized(ex: HttpExchange): Boolean {
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: return false
        return bearer == pairingToken || bearer == deviceToken(device(ex))
    }

    private fun device(ex: HttpExchange): String = ex.requestHeaders.getFirst("X-Iris-Device").orEmpty()

    private fun query(ex: HttpExchange, key: String): String? =
        ex.requestURI.rawQuery?.split('&')?.firstOrNull { it.startsWith("$key=") }?.substringAfter('=')

    private fun reply(ex: HttpExchange, code: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** The request body as a JSON object with a "type", or null after answering 400. */
    private fun readFrame(ex: HttpExchange): JsonObject? {
        val f = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()) as? JsonObject }
            .getOrNull()
        if (f?.str("type") == null) {
            reply(ex, 400, errorFrame(null, "bad_frame", "the body is not a JSON frame with a type"))
            return null
        }
        return f
    }

    private fun nextId(prefix: String) = "${prefix}_${++counter}"

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    // A device's token is derived from the pairing token, so it stays valid when the stand-in restarts.
    private fun deviceToken(device: String): String = "dev_" + hex(
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(pairingToken.toByteArray(), "HmacSHA256")) }
            .doFinal(device.toByteArray()),
    ).take(32)

    // ---- frames and the log ---------------------------------------------------------------------

    private fun frameOf(
        type: String, chatId: String? = null, threadId: String? = null, id: Int? = null,
        payload: JsonObject = JsonObject(emptyMap()),
    ) = buildJsonObject {
        put("v", 1)
        id?.let { put("id", it) }
        put("type", type)
        chatId?.let { put("chat_id", it) }
        threadId?.let { put("thread_id", it) }
        put("payload", payload)
    }

    private fun errorFrame(id: Int?, code: String, message: String) =
        frameOf("error", id = id, payload = buildJsonObject { put("code", code); put("message", message) })

    /**
     * Adds [frame] for the clients, with the next cursor unless it is pushed only, and then saves the state with
     * that cursor; returns that cursor.
     */
    private fun publish(frame: JsonObject, durable: Boolean = true): Long? = lock.withLock {
        val c = if (durable) ++cursor else null
        val f = if (c != null) JsonObject(frame + ("cursor" to JsonPrimitive(c))) else frame
        log += Entry(++seq, f, c, null)
        changed.signalAll()
        if (durable) save()
        c
    }

    /**
     * The entries a client at cursor [after] gets: every later frame with a cursor, and of the rest (pushed-only
     * frames, frames for one device) those after [seen]. Caller holds the lock.
     */
    private fun select(after: Long, device: String, seen: Long): List<Entry> {
        val start = log.lastOrNull { it.cursor != null && it.device == null && it.cursor <= after }?.seq ?: 0L
        return log.filter {
            it.seq > start && (it.device == null || it.device == device) &&
                ((it.cursor != null && it.device == null) || it.seq > seen)
        }
    }

    private fun helloFrame(device: String) = lock.withLock {
        val token = deviceToken(device)
        frameOf(
            "hello.ack",
            payload = buildJsonObject {
                putJsonObject("server_caps") {
                    listOf("streaming", "reasoning", "tools", "media", "search", "commands_catalog", "pickers")
                        .forEach { put(it, true) }
                    put("push", "ntfy")
                    put("app_version", APP_VERSION)
                }
                put("sync_cursor", cursor)
                put("channels", JsonArray(channels.values.map { it.json() }))
                // Nothing is ever pushed through ntfy here.
                put("last_pushed_cursor", 0)
                put("device_token", token)
            },
        )
    }

    private fun sse(e: Entry) = buildString {
        e.cursor?.let { append("id: ").append(it).append('\n') }
        append("data: ").append(e.frame.toString()).append("\n\n")
    }

    /** GET /v1/events?cursor=N: the hello, the stored frames after N, then live frames and keep-alives. */
    private fun events(ex: HttpExchange) {
        val device = device(ex)
        val after = query(ex, "cursor")?.toLongOrNull() ?: 0L
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody.bufferedWriter()
        var last: Long
        val backlog = lock.withLock { last = seq; select(after, device, Long.MAX_VALUE) }
        out.write("event: hello\ndata: ${helloFrame(device)}\n\n")
        backlog.forEach { out.write(sse(it)) }
        out.flush()
        var lastWrite = System.nanoTime()
        while (running) {
            val fresh = lock.withLock {
                if (seq == last) changed.await(KEEP_ALIVE_MS, TimeUnit.MILLISECONDS)
                log.subList(last.toInt(), log.size).filter { it.device == null || it.device == device }
                    .also { last = seq }
            }
            if (fresh.isNotEmpty()) {
                fresh.forEach { out.write(sse(it)) }
            } else if (System.nanoTime() - lastWrite >= TimeUnit.MILLISECONDS.toNanos(KEEP_ALIVE_MS)) {
                out.write(": keep-alive\n\n")
            } else {
                continue
            }
            out.flush()
            lastWrite = System.nanoTime()
        }
    }

    /** GET /v1/poll?cursor=N: the frames after N, waiting up to 25 s for some to arrive. */
    private fun poll(ex: HttpExchange) {
        val device = device(ex)
        val after = query(ex, "cursor")?.toLongOrNull() ?: 0L
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(POLL_WAIT_MS)
        val frames = lock.withLock {
            val seen = pollSeen[device] ?: 0L
            var picked = select(after, device, seen)
            while (picked.isEmpty() && running) {
                val left = deadline - System.nanoTime()
                if (left <= 0) break
                changed.awaitNanos(left)
                picked = select(after, device, seen)
            }
            pollSeen[device] = seq
            picked
        }
        val next = maxOf(after, frames.mapNotNull { it.cursor }.maxOrNull() ?: after)
        reply(ex, 200, buildJsonObject { put("cursor", next); put("frames", JsonArray(frames.map { it.frame })) })
    }

    // ---- the state folder -----------------------------------------------------------------------

    /** Writes the cursor, the counter, channels, messages, uploads and pickers to state.json. Caller holds the lock. */
    private fun save() {
        val state = buildJsonObject {
            put("cursor", cursor); put("counter", counter)
            put("channels", JsonArray(channels.values.map { it.json() }))
            put("uploads", JsonArray(uploads.values.map { JsonObject(it.ref() + ("file" to JsonPrimitive("${it.file.fileName}"))) }))
            putJsonArray("messages") {
                for (m in messages) add(buildJsonObject {
                    put("message_id", m.id); put("chat_id", m.chatId); m.threadId?.let { put("thread_id", it) }
                    put("role", m.role); put("text", m.text); put("ts", m.ts)
                    put("media", JsonArray(m.media.map { JsonPrimitive(it.id) })); put("extra", m.extra)
                })
            }
            putJsonObject("pickers") {
                for ((id, lane) in pickers) {
                    putJsonObject(id) { put("chat_id", lane.first); lane.second?.let { put("thread_id", it) } }
                }
            }
        }
        val tmp = stateFile.resolveSibling("state.json.tmp")
        Files.writeString(tmp, state.toString())
        Files.move(tmp, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** Reads what [save] wrote. */
    private fun load() {
        val s = Json.parseToJsonElement(Files.readString(stateFile)) as JsonObject
        fun JsonObject.long(key: String) = (this[key] as JsonPrimitive).long
        fun JsonObject.list(key: String) = (this[key] as JsonArray).map { it as JsonObject }
        cursor = s.long("cursor")
        counter = s.long("counter")
        for (o in s.list("channels")) {
            val c = Chan(
                o.str("chat_id")!!, o.str("name")!!, o.str("kind")!!, o.str("parent_chat_id"), o.bool("auto")!!,
                (o["created"] as JsonPrimitive).double,
            )
            c.isDefault = o.bool("is_default")!!; c.favorite = o.bool("favorite")!!; c.automation = o.bool("automation")!!
            c.icon = o.str("icon"); c.color = o.str("color")
            channels[c.chatId] = c
        }
        for (o in s.list("uploads")) {
            val id = o.str("media_id")!!
            uploads[id] = Upload(
                id, o.str("kind")!!, o.str("mime")!!, o.long("size"), o.str("filename")!!, mediaDir.resolve(o.str("file")!!),
            )
        }
        for (o in s.list("messages")) {
            val media = (o["media"] as JsonArray).map { uploads.getValue((it as JsonPrimitive).content) }
            messages += Msg(
                o.str("message_id")!!, o.str("chat_id")!!, o.str("thread_id"), o.str("role")!!, o.str("text")!!,
                o.long("ts"), media, o["extra"] as JsonObject,
            )
        }
        for ((id, lane) in s["pickers"] as JsonObject) {
            pickers[id] = (lane as JsonObject).str("chat_id")!! to lane.str("thread_id")
        }
    }

    // ---- media ----------------------------------------------------------------------------------

    /** POST /v1/media: stores the body when it matches X-Iris-Media-Sha256 and answers media.upload.ack. */
    private fun upload(ex: HttpExchange) {
        val h = ex.requestHeaders
        val want = h.getFirst("X-Iris-Media-Sha256")?.trim()?.lowercase()
        val file = Files.createTempFile(mediaDir, "up", ".bin")
        val md = MessageDigest.getInstance("SHA-256")
        DigestInputStream(ex.requestBody, md).use { Files.copy(it, file, StandardCopyOption.REPLACE_EXISTING) }
        val got = hex(md.digest())
        if (want != got) {
            Files.deleteIfExists(file)
            reply(ex, 400, errorFrame(null, "sha256_mismatch", "X-Iris-Media-Sha256 $want does not match the body ($got)"))
            return
        }
        val up = lock.withLock {
            val id = "med_" + hex(ByteArray(8).also { random.nextBytes(it) })
            Upload(
                id, h.getFirst("X-Iris-Media-Kind") ?: "document",
                h.getFirst("Content-Type")?.substringBefore(';')?.trim() ?: "application/octet-stream",
                Files.size(file), h.getFirst("X-Iris-Media-Filename") ?: id, file,
            ).also { uploads[id] = it; save() }
        }
        reply(ex, 200, frameOf("media.upload.ack", payload = buildJsonObject { put("ok", true); put("media_ref", up.id) }))
    }

    /** GET /v1/media/{id}: the upload's bytes. */
    private fun download(ex: HttpExchange) {
        val id = ex.requestURI.path.removePrefix("/v1/media/")
        val up = lock.withLock { uploads[id] }
        if (up == null) {
            reply(ex, 404, errorFrame(null, "not_found", "no media $id"))
            return
        }
        ex.responseHeaders.set("Content-Type", up.mime)
        ex.sendResponseHeaders(200, up.size)
        Files.copy(up.file, ex.responseBody)
    }

    // ---- the frames the app sends ---------------------------------------------------------------

    private fun ok(vararg extra: Pair<String, String>) =
        200 to JsonObject(mapOf("ok" to JsonPrimitive(true)) + extra.map { it.first to JsonPrimitive(it.second) })

    /** Answers one frame from POST /v1/frame with a status and a body (a frame, or {"ok":true}). Holds the lock. */
    private fun handle(f: JsonObject, device: String): Pair<Int, JsonElement> {
        val type = f.str("type")!!
        val id = (f["id"] as? JsonPrimitive)?.intOrNull
        val chatId = f.str("chat_id")
        val threadId = f.str("thread_id")
        val p = f["payload"] as? JsonObject ?: JsonObject(emptyMap())
        fun bad(message: String) = 400 to errorFrame(id, "bad_request", message)
        fun unknown(what: String?) = 404 to errorFrame(id, "not_found", "no channel $what")
        val chan = chatId?.let { channels[it] }
        when (type) {
            "message.send" -> {
                val text = p.str("text") ?: return bad("payload.text missing")
                if (chan == null) return unknown(chatId)
                if (threadId != null && channels[threadId]?.parent != chan.chatId) return unknown(threadId)
                val refs = (p["media_refs"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                val media = refs.map { uploads[it] ?: return bad("unknown media_ref $it") }
                var thread = threadId
                if (thread == null && p.bool("auto_thread") == true) {
                    val name = text.trim().lineSequence().first().take(40).ifBlank { "New thread" }
                    val t = Chan(nextId("th"), name, "thread", chan.chatId, auto = true).also { channels[it.chatId] = it }
                    publish(frameOf("channel.created", payload = t.json()))
                    thread = t.chatId
                }
                val msg = Msg(nextId("msg"), chan.chatId, thread, "user", text, System.currentTimeMillis(), media)
                messages += msg
                publish(frameOf("message", chan.chatId, thread, payload = msg.json()))
                agent.execute { answer(chan.chatId, thread, text, media) }
                return ok("message_id" to msg.id)
            }
            "channel.create" -> {
                val name = p.str("name") ?: return bad("payload.name missing")
                val kind = p.str("kind") ?: "channel"
                val parent = p.str("parent_chat_id")
                if (kind == "thread" && channels[parent]?.kind != "channel") return unknown(parent)
                val c = Chan(nextId(if (kind == "thread") "th" else "ch"), name, kind, parent.takeIf { kind == "thread" }, false)
                channels[c.chatId] = c
                publish(frameOf("channel.created", payload = c.json()))
                return ok("chat_id" to c.chatId)
            }
            "channel.rename" -> {
                val name = p.str("name") ?: return bad("payload.name missing")
                if (chan == null) return unknown(chatId)
                chan.name = name
                publish(frameOf("channel.renamed", chan.chatId, payload = chan.json()))
            }
            "channel.delete" -> {
                if (chan == null) return unknown(chatId)
                if (chan.isDefault) return bad("the default channel cannot be deleted")
                for (c in channels.values.filter { it.parent == chan.chatId } + chan) {
                    channels.remove(c.chatId)
                    messages.removeAll { it.chatId == c.chatId || it.threadId == c.chatId }
                    publish(frameOf("channel.deleted", c.chatId, payload = buildJsonObject { put("chat_id", c.chatId) }))
                }
            }
            "channel.favorite", "channel.set_automation" -> {
                val on = p.bool("on") ?: return bad("payload.on missing")
                if (chan == null) return unknown(chatId)
                if (type == "channel.favorite") chan.favorite = on else chan.automation = on
                publishChannelList()
            }
            "channel.icon" -> {
                if (chan == null) return unknown(chatId)
                chan.icon = p.str("icon")
                chan.color = p.str("color")
                publishChannelList()
            }
            "channel.set_default" -> {
                if (chan == null) return unknown(chatId)
                if (chan.kind != "channel") return bad("a thread cannot be the default channel")
                channels.values.forEach { it.isDefault = it === chan }
                publishChannelList()
            }
            "channel.list" -> return 200 to frameOf("channel.list", id = id, payload = channelList())
            "search" -> return 200 to frameOf("search.results", chatId, threadId, id, search(p, chatId, threadId))
            "commands.catalog" -> return 200 to frameOf("commands.catalog", id = id, payload = catalog())
            "picker.select" -> {
                val pickerId = p.str("picker_id") ?: return bad("payload.picker_id missing")
                val value = p.str("value") ?: return bad("payload.value missing")
                val (c, t) = pickers.remove(pickerId) ?: return 404 to errorFrame(id, "not_found", "no picker $pickerId")
                val msg = Msg(nextId("msg"), c, t, "assistant", "You chose: $value", System.currentTimeMillis(), emptyList())
                messages += msg
                publish(frameOf("message", c, t, payload = msg.json()))
            }
            "history" -> {
                if (chan == null) return unknown(chatId)
                var lane = messages.filter { it.chatId == chatId && it.threadId == threadId }
                p.str("before_message_id")?.let { before ->
                    val i = lane.indexOfFirst { it.id == before }
                    if (i >= 0) lane = lane.subList(0, i)
                }
                val page = lane.takeLast((p["limit"] as? JsonPrimitive)?.intOrNull ?: 50)
                return 200 to frameOf(
                    "history", chatId, threadId, id,
                    buildJsonObject { put("messages", JsonArray(page.map { it.json() })) },
                )
            }
            "message.delete" -> {
                val ids = (p["message_ids"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                val gone = messages.filter { it.id in ids && it.chatId == chatId }
                messages.removeAll(gone.toSet())
                if (gone.isNotEmpty()) {
                    publish(frameOf("message.deleted", chatId, threadId, payload = buildJsonObject {
                        put("message_ids", JsonArray(gone.map { JsonPrimitive(it.id) }))
                    }))
                }
            }
            "sync" -> {
                // Replays the frames after the cursor to this device alone, then tells it where the log ends.
                val from = (p["cursor"] as? JsonPrimitive)?.longOrNull ?: 0L
                log.filter { it.cursor != null && it.device == null && it.cursor > from }
                    .forEach { log += Entry(++seq, it.frame, it.cursor, device) }
                val done = frameOf("sync.done", id = id, payload = buildJsonObject { put("cursor", cursor) })
                log += Entry(++seq, done, null, device)
                changed.signalAll()
            }
            "fcm.register" -> pushRegistrations[device] = p
            else -> return bad("unknown frame type $type")
        }
        return ok()
    }

    private fun channelList() = buildJsonObject { put("channels", JsonArray(channels.values.map { it.json() })) }

    private fun publishChannelList() = publish(frameOf("channel.list", payload = channelList()))

    private fun search(p: JsonObject, chatId: String?, threadId: String?): JsonObject {
        val q = p.str("query").orEmpty().trim()
        val scope = p.str("scope") ?: "all"
        val chat = p.str("chat_id") ?: chatId
        val thread = p.str("thread_id") ?: threadId
        val hits = messages.asReversed().filter { m ->
            q.isNotEmpty() && m.text.contains(q, ignoreCase = true) && when (scope) {
                "chat" -> m.chatId == chat
                "thread" -> m.chatId == chat && m.threadId == thread
                else -> true
            }
        }.take(50)
        return buildJsonObject {
            putJsonArray("hits") {
                for (m in hits) add(buildJsonObject {
                    put("message_id", m.id); put("chat_id", m.chatId); m.threadId?.let { put("thread_id", it) }
                    put("role", m.role); put("snippet", snippet(m.text, q)); put("ts", m.ts)
                })
            }
        }
    }

    private fun snippet(text: String, q: String): String {
        val i = text.indexOf(q, ignoreCase = true)
        val from = (i - 40).coerceAtLeast(0)
        val to = (i + q.length + 60).coerceAtMost(text.length)
        return (if (from > 0) "…" else "") + text.substring(from, to).replace('\n', ' ') + (if (to < text.length) "…" else "")
    }

    private fun catalog() = buildJsonObject {
        putJsonArray("commands") {
            fun cmd(name: String, description: String, args: String, category: String, vararg aliases: String) =
                add(buildJsonObject {
                    put("name", name); put("description", description); put("args_hint", args)
                    put("category", category); put("aliases", buildJsonArray { aliases.forEach { add(JsonPrimitive(it)) } })
                })
            cmd("help", "List the commands", "", "general", "h", "?")
            cmd("new", "Start a new conversation", "", "session", "reset")
            cmd("model", "Show or switch the model", "[name]", "session")
            cmd("status", "Show the gateway's status", "", "general")
            cmd("stop", "Stop the running reply", "", "session", "cancel")
        }
    }

    // ---- the agent ------------------------------------------------------------------------------

    /** Streams the reply to [text]: typing on, message.start, growing message.update, message.stop, typing off. */
    private fun answer(chatId: String, threadId: String?, text: String, media: List<Upload>) {
        val started = System.nanoTime()
        val reply = buildString {
            append("You said: ").append(text)
            if (media.isNotEmpty()) {
                append("\n\nYou attached: ").append(media.joinToString { "${it.filename} (${it.kind}, ${it.size} bytes)" })
            }
        }
        val id = lock.withLock { nextId("msg") }
        fun send(type: String, payload: JsonObject) = publish(frameOf(type, chatId, threadId, payload = payload))
        try {
            send("typing", buildJsonObject { put("on", true) })
            send("message.start", buildJsonObject { put("message_id", id); put("role", "assistant") })
            val words = Regex("\\S+\\s*").findAll(reply).map { it.value }.toList()
            val step = (words.size / 12).coerceAtLeast(1)
            for (n in step until words.size step step) {
                Thread.sleep(UPDATE_MS)
                send("message.update", buildJsonObject { put("message_id", id); put("text", words.take(n).joinToString("")) })
            }
            Thread.sleep(UPDATE_MS)
            val extra = buildJsonObject {
                put("reasoning", "The stand-in repeats what it was sent (${words.size} words).")
                put("model", MODEL)
                put("tokens", words.size)
                putJsonObject("runtime") {
                    put("model", MODEL)
                    put("context_pct", (lock.withLock { messages.size } % 100))
                    put("cwd", System.getProperty("user.dir"))
                    put("latency", (System.nanoTime() - started) / 1e9)
                    put("cost", 0.0)
                }
            }
            val msg = Msg(id, chatId, threadId, "assistant", reply, System.currentTimeMillis(), media, extra)
            lock.withLock { if (channels.containsKey(threadId ?: chatId)) messages += msg }
            send("message.stop", JsonObject(buildJsonObject { put("message_id", id); put("final_text", reply); put("ts", msg.ts) } + extra))
        } catch (e: InterruptedException) {
            return
        } finally {
            if (running) send("typing", buildJsonObject { put("on", false) })
        }
    }

    // ---- the emit route -------------------------------------------------------------------------

    /**
     * Sends [frame] to the clients as the agent would: tool.* frames pushed without a cursor, the rest with
     * the next cursor (returned). A frame without chat_id goes to the default channel, except status and
     * notification; a media.offer's payload is completed from the upload its media_id names; a picker.choice
     * is remembered so that its picker.select is answered in its lane.
     */
    fun emit(frame: JsonObject): Long? {
        val type = frame.str("type") ?: throw IllegalArgumentException("frame without type")
        var f = JsonObject(mapOf<String, JsonElement>("v" to JsonPrimitive(1)) + frame - "cursor")
        lock.withLock {
            if (f.str("chat_id") == null && type != "status" && type != "notification") {
                channels.values.firstOrNull { it.isDefault }?.let { f = JsonObject(f + ("chat_id" to JsonPrimitive(it.chatId))) }
            }
            val p = f["payload"] as? JsonObject ?: JsonObject(emptyMap())
            if (type == "media.offer") {
                val up = p.str("media_id")?.let { uploads[it] }
                if (up != null) f = JsonObject(f + ("payload" to JsonObject(up.ref() + p)))
            }
            if (type == "picker.choice") p.str("picker_id")?.let { pickers[it] = f.str("chat_id")!! to f.str("thread_id") }
        }
        return publish(f, durable = !type.startsWith("tool."))
    }

    companion object {
        const val DEFAULT_PORT = 8791
        const val DEFAULT_TOKEN = "devtoken"
        const val APP_VERSION = "stand-in 1.0"
        private const val MODEL = "stand-in"
        private const val KEEP_ALIVE_MS = 15_000L
        private const val POLL_WAIT_MS = 25_000L
        private const val UPDATE_MS = 120L

        /**
         * Starts a stand-in on 127.0.0.1:[port] (0 picks a free port) that keeps its state in the folder [state];
         * see [port], [url] and [stop].
         */
        fun start(port: Int = 0, token: String = DEFAULT_TOKEN, https: Boolean = false, state: Path): GatewayStub =
            GatewayStub(token, https, state).apply { listen(port) }
    }
}

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
