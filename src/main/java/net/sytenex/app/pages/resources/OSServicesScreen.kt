package net.sytenex.app.pages.resources

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import coil.ImageLoader

import java.util.UUID

import net.sytenex.app.core.NativeNode
import net.sytenex.app.viewmodel.NodeState
import net.sytenex.app.viewmodel.OSServiceInfo

@Composable
fun OSServicesScreen(
    peerId: String,
    resourceId: String,
    nodeState: NodeState,
    imageLoader: ImageLoader,
    modifier: Modifier = Modifier
) {
    // A null entry means no list has arrived for this resource yet, which shows the polling
    // message. An empty list is different: it shows the totals as zero.
    val servicesList = nodeState.serviceListResponses[resourceId]
    var serviceNameFilter by remember { mutableStateOf("") }
    // Ask the peer for its OS service list whenever the target changes
    LaunchedEffect(peerId, resourceId) {
        // A new id is made on each launch of the effect. Typing in the filter recomposes without
        // re-sending, because the effect keys on the peer and resource only.
        val requestId = UUID.randomUUID().toString()
        val payload = """{"cmd":"OSServiceListRequest","data":{"request_id":"$requestId", "resource_id":"$resourceId"}}"""
        NativeNode.sendP2pMessage(peerId, payload)
    }
    Column(
        modifier = modifier.fillMaxSize()
    ) {
        OutlinedTextField(
            value = serviceNameFilter,
            onValueChange = { serviceNameFilter = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Search Services") },
            singleLine = true,
        )
        Spacer(modifier = Modifier.height(8.dp * 2))
        if (servicesList == null) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Polling Peer for System Services...",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        } else {
            // An empty filter matches every service, since contains("") is always true. Sorting on
            // the lowercased display name makes the order ignore case.
            val filteredAndSorted = servicesList
                .filter {
                    it.name.contains(serviceNameFilter, ignoreCase = true) ||
                            it.displayName.contains(serviceNameFilter, ignoreCase = true)
                }
                .sortedBy { it.displayName.lowercase() }
            // Total counts the unfiltered list, so the two numbers differ only while a filter is
            // active.
            Text(
                text = "Total: ${servicesList.size} (Showing: ${filteredAndSorted.size})",
                color = Color.Gray,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(8.dp))
            LazyColumn(
                modifier = Modifier.fillMaxSize()
            ) {
                // The service name is the row key, so names must be unique within the list.
                // LazyColumn throws on duplicate keys.
                items(filteredAndSorted, key = { it.name }) { service: OSServiceInfo ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                    ) {
                        Text(
                            text = service.displayName,
                            style = MaterialTheme.typography.bodyLarge
                        )
                        Text(
                            text = service.name,
                            color = Color.Gray,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}
