/*
 * Renders a pairing form that takes a gateway URL and token, typed in or filled from a scanned QR
 * code on non-desktop platforms, and passes them to IrisController.connect through doConnect. The
 * composable and doConnect share screen-local state through remembered MutableStates: url, token,
 * busy, error and pendingFingerprint. A TlsFingerprintRequired failure sets pendingFingerprint,
 * which opens a trust dialog. Confirming that dialog pins the fingerprint with
 * confirmTlsFingerprint and then retries the same connect. Any other failure becomes error text
 * under the button.
 */
package iris.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import iris.net.TlsFingerprintRequired
import iris.platform.QrScanButton
import iris.platform.isDesktop
import iris.state.IrisController
import iris.ui.theme.IrisColors
import iris.util.PairLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pairing screen: enter gateway URL and token (or scan a QR code),
 * then test the connection.
 */
@Composable
fun ConnectScreen(
    controller: IrisController,
    prefillUrl: String = "",
    prefillToken: String = "",
    initialError: String? = null,
    tlsFingerprint: String? = null,
) {
    val scope = rememberCoroutineScope()
    val url = remember { mutableStateOf(if (prefillUrl.isBlank()) "http://" else prefillUrl) }
    val token = remember { mutableStateOf(prefillToken) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf(initialError) }
    // Seeding from tlsFingerprint lets the screen open with the trust dialog already showing.
    val pendingFingerprint = remember { mutableStateOf(tlsFingerprint) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))
        Text("Iris × Hermes", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            "Pair this device with your hermes gateway",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(32.dp))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(IrisColors.surface)
                .padding(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            OutlinedTextField(
                value = url.value,
                onValueChange = { url.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Gateway URL") },
                placeholder = { Text("http://host:port") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = token.value,
                onValueChange = { token.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Token") },
                placeholder = { Text("IRIS_TOKEN") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            if (!isDesktop) {
                Spacer(Modifier.height(12.dp))
                // A null scan result leaves every field and any existing error untouched.
                QrScanButton { raw ->
                    if (raw != null) {
                        // A link that parses overwrites both fields but does not clear an earlier
                        // error; one that fails to parse only sets the error message.
                        val link = PairLink.parse(raw)
                        if (link != null) {
                            url.value = link.url
                            token.value = link.token
                        } else {
                            error.value = "Couldn't read that QR code."
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
            // The button is disabled while busy, and doConnect repeats the same check in case a
            // second click arrives before recomposition disables it.
            Button(
                onClick = { doConnect(scope, busy, error, controller, url, token, pendingFingerprint) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) {
                Text(if (busy.value) "Testing connection…" else "Test & Connect")
            }
            if (error.value != null) {
                Spacer(Modifier.height(16.dp))
                Text(
                    error.value!!,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        Spacer(Modifier.height(24.dp))
        Text(
            "Find the token in ~/.hermes/.env (IRIS_TOKEN) or run\nhermes gateway setup on the gateway host.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // The dialog stays up for as long as pendingFingerprint is non-null, and dismissing or
    // cancelling it clears the value without pinning anything.
    if (pendingFingerprint.value != null) {
        // On confirm, the fingerprint is read before the state is cleared, because clearing it
        // first would lose the value. It is then passed to the controller before doConnect runs,
        // so the retry happens only after the pin.
        AlertDialog(
            onDismissRequest = { pendingFingerprint.value = null },
            confirmButton = {
                Button(onClick = {
                    val fp = pendingFingerprint.value!!
                    pendingFingerprint.value = null
                    controller.confirmTlsFingerprint(fp)
                    doConnect(scope, busy, error, controller, url, token, pendingFingerprint)
                }) { Text("Trust & Connect") }
            },
            dismissButton = {
                TextButton(onClick = { pendingFingerprint.value = null }) { Text("Cancel") }
            },
            title = { Text("Untrusted certificate") },
            text = {
                Column {
                    Text(
                        "The gateway presents a certificate this device doesn't trust. Verify the fingerprint on the gateway host, then confirm to pin it.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Shown in monospace so it can be compared character by character with the
                    // fingerprint on the gateway host.
                    Text(
                        pendingFingerprint.value!!,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            },
        )
    }
}

/**
 * Starts one connection attempt in the composition's coroutine scope, reports the outcome only
 * through the passed-in states, and returns immediately.
 */
private fun doConnect(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    controller: IrisController,
    url: MutableState<String>,
    token: MutableState<String>,
    pendingFingerprint: MutableState<String?>,
) {
    // This guard ensures only one attempt is ever in flight at a time.
    if (busy.value) return
    busy.value = true
    // Clearing the error first means a stale message never sits next to the "Testing connection…"
    // label.
    error.value = null
    scope.launch {
        val result = controller.connect(url.value.trim(), token.value.trim())
        // busy is reset whatever the result; a success changes nothing else on this screen.
        busy.value = false
        result.onFailure {
            // A fingerprint failure opens the trust dialog instead of showing error text; any
            // other failure with a null message shows "connection failed".
            if (it is TlsFingerprintRequired) pendingFingerprint.value = it.fingerprint
            else error.value = it.message ?: "connection failed"
        }
    }
}
