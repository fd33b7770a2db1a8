package iris.platform

import androidx.compose.runtime.Composable

// On desktop the "scan QR" button is a no-op: it renders nothing and never
// calls onResult.

@Composable
fun QrScanButton(onResult: (String) -> Unit) {
}
