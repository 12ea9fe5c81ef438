/*
 * Draws one process as a row with its name and PID on the left, its CPU and RAM figures on the
 * right, and a button that sends a kill request for that PID to the given peer.
 */
package net.sytenex.app.pages.resources

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import net.sytenex.app.core.NativeNode
import net.sytenex.app.viewmodel.ProcessInfoData

@Composable
fun ProcessRow(peerId: String, resourceId: String, proc: ProcessInfoData, context: Context, imageLoader: ImageLoader) {
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 lets the name column take all the width left after the figures and the button.
        Column(modifier = Modifier.weight(1f)) {
            Text(proc.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
            Text("PID: ${proc.pid}", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        }
        Column(modifier = Modifier.padding(end = 12.dp), horizontalAlignment = Alignment.End) {
            // CPU is shown with one decimal place, and values above 10 turn red, so exactly 10.0
            // keeps the normal color.
            Text("CPU: ${String.format("%.1f", proc.cpuUsage)}%", color = if (proc.cpuUsage > 10f) Color.Red else MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            // The value is divided by 1024 twice, so 1048576 displays as 1 MB.
            Text("RAM: ${proc.memory / 1024 / 1024} MB", style = MaterialTheme.typography.bodyMedium)
        }
        // Builds the KillProcessRequest JSON by string templating, with resource_id as a quoted
        // string and pid as a bare number.
        IconButton(onClick = {
            NativeNode.sendP2pMessage(peerId, "{\"cmd\":\"KillProcessRequest\",\"data\":{\"resource_id\":\"$resourceId\", \"pid\": ${proc.pid}}}")
        }) {
            // The close icon is an SVG asset, so the supplied imageLoader needs an SVG decoder for
            // it to appear.
            AsyncImage(
                model = ImageRequest.Builder(context).data("file:///android_asset/icons/close.svg").build(),
                contentDescription = "Kill Process",
                imageLoader = imageLoader,
                modifier = Modifier.size(24.dp)
            )
        }
    }
}
