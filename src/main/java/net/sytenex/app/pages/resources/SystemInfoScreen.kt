/*
 * Shows system diagnostics for either a remote peer or the local device, depending on whether
 * `peerId` is null. For a peer, a launched effect sends a `RequestSystemInfo` message once per
 * `peerId` and `resourceId` pair. The screen then reads the reply from
 * `nodeState.sysInfoResponses` under `resourceId`, and shows a waiting message until an entry
 * exists. For the local device, it builds a `SysInfoData` from `ActivityManager`, `Build` and
 * `SystemClock` on every composition. Both sources feed the same layout: an OS icon picked by
 * substring match, hostname and OS text, a CPU ring, a memory bar and an uptime badge.
 */
package net.sytenex.app.pages.resources

import android.app.ActivityManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import net.sytenex.app.core.NativeNode
import net.sytenex.app.viewmodel.NodeState
import net.sytenex.app.viewmodel.SysInfoData
import org.json.JSONObject

@Composable
fun SystemInfoScreen(
    peerId: String?,
    resourceId: String,
    nodeState: NodeState,
    imageLoader: ImageLoader,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current

    // Ask the peer for their system info if remote
    LaunchedEffect(peerId, resourceId) {
        if (peerId != null) {
            // `JSONObject.quote` escapes and wraps `resourceId`, so quotes or backslashes in it
            // cannot break the hand-built JSON. The effect is keyed on both arguments, so it
            // resends only when one of them changes, not on each recomposition.
            NativeNode.sendP2pMessage(peerId, "{\"cmd\":\"RequestSystemInfo\",\"data\":{\"resource_id\":${JSONObject.quote(resourceId)}}}")
        }
    }

    val sysInfo = if (peerId != null) {
        // The lookup is keyed by `resourceId` alone, not by peer, so the reply must carry the same
        // resource id that was sent.
        nodeState.sysInfoResponses[resourceId]
    } else {
        // This branch is not wrapped in `remember`, so memory and uptime are sampled again on each
        // recomposition.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // `getMemoryInfo` fills the fresh `MemoryInfo` in place, and `also` hands back that same
        // filled object.
        val memoryInfo = ActivityManager.MemoryInfo().also { activityManager.getMemoryInfo(it) }
        // The local `cpuUsage` is fixed at `0f`, so the ring always reads 0% for this device.
        // Uptime comes from `elapsedRealtime` in milliseconds divided down to whole seconds, which
        // is the unit the uptime badge below expects.
        SysInfoData(
            hostname = android.os.Build.MODEL ?: "Android Device",
            osType = "Android ${android.os.Build.VERSION.RELEASE}",
            cpuUsage = 0f,
            cpuCores = Runtime.getRuntime().availableProcessors(),
            usedMemory = memoryInfo.totalMem - memoryInfo.availMem,
            totalMemory = memoryInfo.totalMem,
            uptime = android.os.SystemClock.elapsedRealtime() / 1000
        )
    }

    // A null value can only come from the remote branch before a reply arrives. The early return
    // skips the rest of the layout, so nothing below has to handle null.
    if (sysInfo == null) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = "Polling Peer for System Diagnostics...",
                style = MaterialTheme.typography.bodyLarge,
                color = Color.Gray
            )
        }
        return
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val osLower = sysInfo.osType.lowercase()
            // Branches are tried in order and the first match wins, so a string holding keywords
            // from several groups gets the earlier group's icon. For example, "Android 14"
            // lowercases to "android 14", misses "win" and stops at `os-android.svg`.
            val iconUrl = when {
                osLower.contains("win") -> "file:///android_asset/icons/os-win.svg"
                osLower.contains("android") -> "file:///android_asset/icons/os-android.svg"
                osLower.contains("mac") || osLower.contains("apple") || osLower.contains("ios") -> "file:///android_asset/icons/os-mac.svg"
                osLower.contains("linux") || osLower.contains("ubuntu") || osLower.contains("debian") || osLower.contains("fedora") || osLower.contains("arch") -> "file:///android_asset/icons/os-linux.svg"
                else -> "file:///android_asset/icons/medium-icons.svg"
            }

            // Decoding of the SVG asset URLs is left to the passed-in `imageLoader`. This
            // composable supplies only the request.
            AsyncImage(
                model = ImageRequest.Builder(context).data(iconUrl).build(),
                contentDescription = "OS Icon",
                imageLoader = imageLoader,
                modifier = Modifier.size(80.dp).padding(bottom = 16.dp)
            )

            Text("Hostname: ${sysInfo.hostname}", style = MaterialTheme.typography.titleLarge)
            Text("OS: ${sysInfo.osType}", color = Color.Gray, style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(24.dp))

            HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f))
            Spacer(modifier = Modifier.height(24.dp))

            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("CPU Usage", color = Color.Gray, style = MaterialTheme.typography.titleMedium)
                Spacer(modifier = Modifier.height(8.dp))

                Box(modifier = Modifier.size(100.dp), contentAlignment = Alignment.Center) {
                    // The value is treated as a percentage, so 45f becomes a progress of 0.45.
                    CircularProgressIndicator(
                        progress = { sysInfo.cpuUsage / 100f },
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.primary,
                        strokeWidth = 8.dp,
                        trackColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                    )

                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // `toInt` truncates rather than rounds, so 45.9 displays as "45%".
                        Text("${sysInfo.cpuUsage.toInt()}%", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                        Text("${sysInfo.cpuCores} Cores", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))

                Text("Memory Usage", color = Color.Gray, style = MaterialTheme.typography.titleMedium)
                Spacer(modifier = Modifier.height(8.dp))

                // Both values are cut to whole MiB by integer division before the ratio is taken.
                // For example, 3221225472 used and 8589934592 total give 3072 and 8192, for a
                // progress of 0.375.
                val usedMemoryMb = sysInfo.usedMemory / (1024 * 1024)
                val totalMemoryMb = sysInfo.totalMemory / (1024 * 1024)
                // The guard covers totals under 1 MiB, which divide down to 0. Without it, the
                // float division would give NaN or infinity.
                val memoryProgress = if (totalMemoryMb > 0) usedMemoryMb.toFloat() / totalMemoryMb.toFloat() else 0f

                LinearProgressIndicator(
                    progress = { memoryProgress },
                    modifier = Modifier.fillMaxWidth().height(12.dp),
                    color = MaterialTheme.colorScheme.secondary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                )

                Spacer(modifier = Modifier.height(4.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("${usedMemoryMb} MB", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodyMedium)
                    Text("${totalMemoryMb} MB", color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
                }

                Spacer(modifier = Modifier.height(24.dp))

                // Uptime is split into whole hours and leftover minutes, and the remaining seconds
                // are dropped. For example, 7384 s gives 2 h, then 7384 % 3600 = 184 and 184 / 60
                // = 3, shown as "2h 3m".
                val uptimeHours = sysInfo.uptime / 3600
                val uptimeMinutes = (sysInfo.uptime % 3600) / 60

                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.primaryContainer
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("⏱ Uptime:", color = MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
                        Spacer(Modifier.width(8.dp))
                        Text("${uptimeHours}h ${uptimeMinutes}m", color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        }
    }
}
