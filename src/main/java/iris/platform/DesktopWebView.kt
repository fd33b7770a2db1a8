package iris.platform

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.multiplatform.webview.web.WebView
import com.multiplatform.webview.web.rememberWebViewStateWithHTMLData
import dev.datlag.kcef.KCEF
import iris.ui.theme.IrisColors
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/**
 * Desktop WebView wrapping the kcef engine.
 *
 * kcef is initialized from a coroutine on Dispatchers.IO. The three globals
 * below survive recompositions; they are written by ensureKcefInitialized and
 * read by the composable. The composable calls ensureKcefInitialized, renders
 * a loading UI until ready is true, and only then instantiates WebView.
 */
private val kcefReady    = MutableStateFlow(false)
/**
 * Holds the download percentage in 0..100, not a 0..1 fraction. For example, 42.5 draws the
 * indicator at 0.425 and reads "42%".
 */
private val kcefProgress = MutableStateFlow(0f)
private val kcefError    = MutableStateFlow<String?>(null)

// Returns immediately once the engine has reported that it is initialized.
private suspend fun ensureKcefInitialized() {
    if (kcefReady.value) return
    // Initialization may download and unpack the bundle, so it runs on the IO dispatcher.
    withContext(Dispatchers.IO) {
        KCEF.init(
            builder = {
                installDir(File(System.getProperty("user.home"), ".iris/kcef-bundle"))
                // Pin the JBR release that kcef downloads from GitHub.
                download {
                    github {
                        release("jbr-release-17.0.14b1367.22")
                    }
                }
                settings {
                    cachePath = File(System.getProperty("user.home"), ".iris/kcef-cache").absolutePath
                }
                progress {
                    onDownloading { kcefProgress.value = it }
                    // This is the only place ready becomes true, and WebView is built only after
                    // that.
                    onInitialized { kcefReady.value = true }
                }
            },
            onError = { kcefError.value = it?.message ?: "Preview engine failed to start" },
            onRestartRequired = { kcefError.value = "Restart the app to finish setting up previews" },
        )
    }
}

@Composable
fun PlatformWebView(html: String, modifier: Modifier) {
    val ready by kcefReady.collectAsState()
    val progress by kcefProgress.collectAsState()
    val error by kcefError.collectAsState()

    // Keyed on Unit, so this runs once each time the composable enters composition. After the
    // engine is ready, the early return makes repeat calls cheap.
    LaunchedEffect(Unit) { ensureKcefInitialized() }

    Box(modifier.fillMaxSize()) {
        when {
            // The error check comes before the ready check, so a failure message replaces the
            // loading UI. Nothing here clears kcefError, so it stays shown for the rest of the
            // process.
            error != null -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(error!!, color = IrisColors.errorText)
                }
            }
            !ready -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Download progress is a percentage; the indicator expects 0..1.
                        CircularProgressIndicator(progress = { progress / 100f })
                        Text(
                            "Preparing preview… ${progress.toInt()}%",
                            color = IrisColors.textSecondary,
                        )
                    }
                }
            }
            else -> {
                val state = rememberWebViewStateWithHTMLData(html)
                WebView(state, Modifier.fillMaxSize())
            }
        }
    }
}

@Composable
fun Modifier.handleSystemBack(onBack: () -> Unit): Modifier {
    // No system back handling on desktop; the modifier is returned unchanged.
    return this
}
