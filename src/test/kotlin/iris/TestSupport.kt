package iris

import iris.data.ChatItem
import iris.data.MessageItem
import iris.platform.DesktopSecureStore
import iris.protocol.Frame
import iris.protocol.IrisJson
import iris.state.FrameCollector
import iris.state.IrisController
import iris.stub.GatewayStub
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Points ~ at a new temporary directory, so ~/.iris starts empty. */
fun freshHome(): File =
    Files.createTempDirectory("iris-home").toFile().also { System.setProperty("user.home", it.absolutePath) }

/** Polls [cond] until it holds, failing after [timeoutMs]. */
fun waitFor(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(25)
    }
}

/** Parses a frame written as JSON text, e.g. `frame("""{"type":"typing","payload":{"on":true}}""")`. */
fun frame(json: String): Frame = IrisJson.instance.decodeFromString(Frame.serializer(), json)

fun jsonObject(json: String): JsonObject = IrisJson.instance.parseToJsonElement(json).jsonObject

/** Hands [f] to the controller the way its event collector does. */
fun IrisController.apply(f: Frame) = runBlocking { FrameCollector(this@apply).emit(f) }

fun IrisController.lane(lane: String = chat.currentLane.value): List<ChatItem> = chat.lanes.value[lane].orEmpty()

fun IrisController.messages(lane: String = chat.currentLane.value): List<MessageItem> =
    lane(lane).filterIsInstance<MessageItem>()

/** A fresh home, a gateway stand-in and a controller on the real settings store, paired with it. */
class Paired(https: Boolean = false) : AutoCloseable {
    val home = freshHome()
    val stub: GatewayStub = GatewayStub.start(https = https, state = home.toPath().resolve(".iris-stub"))
    val controller = IrisController(DesktopSecureStore())

    fun connect(): Paired {
        val result = runBlocking { controller.connect(stub.url, GatewayStub.DEFAULT_TOKEN) }
        check(result.isSuccess) { "connect failed: ${result.exceptionOrNull()}" }
        waitFor("the hello's channels and the open lane's history") {
            controller.channels.channels.value.isNotEmpty() && controller.chat.currentLane.value in controller.historyLoaded
        }
        return this
    }

    override fun close() {
        controller.dispose()
        stub.stop()
    }
}
