// Starts the gateway stand-in (see GatewayStub), prints what to pair with, then runs the desktop app in the
// same process; the stand-in stops when the app quits.
// Settings, each a system property or else an environment variable:
//   iris.stub.port  / IRIS_STUB_PORT   port on 127.0.0.1, default 8791
//   iris.stub.token / IRIS_STUB_TOKEN  pairing token, default "devtoken"
//   iris.stub.https / IRIS_STUB_HTTPS  "true" serves https with a self-signed certificate made at start
//   iris.stub.state / IRIS_STUB_STATE  folder the stand-in keeps its state in across restarts, default ~/.iris-stub
package iris.stub

import java.nio.file.Path

private fun setting(property: String, env: String): String? =
    System.getProperty(property)?.takeIf { it.isNotBlank() } ?: System.getenv(env)?.takeIf { it.isNotBlank() }

fun main(args: Array<String>) {
    val port = setting("iris.stub.port", "IRIS_STUB_PORT")?.toInt() ?: GatewayStub.DEFAULT_PORT
    val token = setting("iris.stub.token", "IRIS_STUB_TOKEN") ?: GatewayStub.DEFAULT_TOKEN
    val https = setting("iris.stub.https", "IRIS_STUB_HTTPS").toBoolean()
    val state = setting("iris.stub.state", "IRIS_STUB_STATE") ?: "${System.getProperty("user.home")}/.iris-stub"
    val stub = GatewayStub.start(port, token, https, Path.of(state))
    Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
    println("Gateway stand-in listening on ${stub.url}")
    println("  pair with URL ${stub.url} and token $token")
    println("  pair link iris://pair?host=127.0.0.1&token=$token&port=${stub.port}${if (https) "&secure=1" else ""}")
    stub.certificateSha256?.let { println("  self-signed certificate, SHA-256 $it") }
    println("  a run sends agent frames with: POST ${stub.url}/v1/stub/emit (Authorization: Bearer $token)")
    iris.desktop.main(*args)
    stub.stop()
}
