package iris.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import iris.state.IrisController
import iris.ui.theme.IrisColors

/** The notification banners over the chat, newest last, each with its dismiss button. */
@Composable
fun BannerStack(controller: IrisController, modifier: Modifier = Modifier) {
    val banners by controller.banners.collectAsState()
    Column(modifier.widthIn(max = 560.dp).padding(8.dp)) {
        for (b in banners) {
            Surface(
                Modifier.fillMaxWidth().padding(bottom = 6.dp), shape = RoundedCornerShape(10.dp), color = IrisColors.chip,
                // Approval, clarify and cron banners stay until dismissed: they are outlined.
                border = if (b.persistent) BorderStroke(1.dp, IrisColors.statusAmber) else null,
                shadowElevation = 4.dp,
            ) {
                Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                        Text("${b.kind} · ${b.title}", color = IrisColors.textBright, fontWeight = FontWeight.SemiBold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (b.body.isNotBlank()) {
                            Text(b.body, color = IrisColors.textSecondary, style = MaterialTheme.typography.bodySmall,
                                maxLines = 3, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    IconButton(onClick = { controller.dismissBanner(b.id) }) {
                        Icon(Icons.Filled.Close, "Dismiss", tint = IrisColors.textMuted)
                    }
                }
            }
        }
    }
}
