package iris.net

import iris.util.IrisLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
