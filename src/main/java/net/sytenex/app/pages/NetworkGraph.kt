/*
 * Lays out the local device and its peers as a force-directed graph and draws it with Compose. One
 * effect rebuilds the node map whenever the peer list or local id changes, placing the local node
 * at the world point (500, 500) and the peers on a circle around it. A second effect loops until
 * cancelled, applying repulsion, a centring pull and springs, then writes a new map into the
 * shared `nodes` state every 16 ms. Each write recomposes the drawing, which maps world
 * coordinates onto the box centre at half scale, draws a line from each peer to the local node and
 * places an operating-system icon on every node.
 */
package net.sytenex.app.pages

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import kotlinx.coroutines.delay
import net.sytenex.app.viewmodel.PeerNode
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Positions live in a fixed world space centred on (500, 500), independent of screen size; only
 * the drawing code below converts them to pixels.
 */
@Composable
fun NetworkGraph(
    peers: List<PeerNode>,
    localDeviceId: String,
    modifier: Modifier = Modifier
) {
    // Both effects read this layout and replace it with a whole new map rather than editing the
    // published one.
    var nodes by remember { mutableStateOf<Map<String, GraphNode>>(emptyMap()) }

    // Keyed on peers and the local id, so any change restarts this effect and resets every
    // position, discarding what the physics loop had settled.
    LaunchedEffect(peers, localDeviceId) {
        val newNodes = mutableMapOf<String, GraphNode>()
        newNodes[localDeviceId] = GraphNode(localDeviceId, "Me", "android", Offset(500f, 500f))
        peers.forEachIndexed { i, p ->
            val angle = i * 2 * Math.PI / Math.max(1, peers.size)
            val radius = 300f
            newNodes[p.id] = GraphNode(
                p.id,
                p.name,
                p.os,
                Offset((radius * cos(angle)).toFloat() + 500f, (radius * sin(angle)).toFloat() + 500f),
                isOnline = p.isOnline
            )
        }
        // The physics loop reads `nodes` fresh on each pass, so it continues from this rebuilt
        // map.
        nodes = newNodes
    }

    // Simple Physics Loop
    LaunchedEffect(Unit) {
        // Has no exit condition; it stops only when the effect is cancelled as the composable
        // leaves composition.
        while (true) {
            // Each GraphNode is copied too, so the new map differs from the old one once a position
            // moves and the graph redraws.
            val updatedNodes = nodes.mapValues { it.value.copy() }.toMutableMap()

            // The nested loops visit every ordered pair, so each node is pushed away from every
            // other node, and each pass changes only n1's velocity.
            for ((id1, n1) in updatedNodes) {
                for ((id2, n2) in updatedNodes) {
                    if (id1 != id2) {
                        val dx = n1.position.x - n2.position.x
                        val dy = n1.position.y - n2.position.y
                        val distSq = dx * dx + dy * dy
                        // Coincident nodes give no direction, so they are skipped rather than
                        // dividing by zero.
                        if (distSq > 0) {
                            // Inverse-square falloff: two nodes 100 apart get 5000 / 10000 = 0.5
                            // added to velocity along the line between them per frame.
                            val force = 5000f / distSq
                            val dist = kotlin.math.sqrt(distSq)
                            val fx = (dx / dist) * force
                            val fy = (dy / dist) * force
                            n1.velocity = n1.velocity.copy(x = n1.velocity.x + fx, y = n1.velocity.y + fy)
                        }
                    }
                }
            }

            // Attract to center (Local Device)
            updatedNodes[localDeviceId]?.let { local ->
                val dx = 500f - local.position.x
                val dy = 500f - local.position.y
                // Moves the local node back by 1% of its offset from (500, 500) each frame,
                // anchoring the graph while the peers drift around it.
                local.velocity = local.velocity.copy(x = local.velocity.x + dx * 0.01f, y = local.velocity.y + dy * 0.01f)
            }

            // Connect peers to local device (spring force)
            for ((id, n) in updatedNodes) {
                if (id != localDeviceId) {
                    val local = updatedNodes[localDeviceId]
                    if (local != null) {
                        val dx = local.position.x - n.position.x
                        val dy = local.position.y - n.position.y
                        val dist = kotlin.math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
                        val springTarget = 200f
                        // Positive when the peer is farther than 200 from the local node, pulling
                        // it in, and negative when closer, pushing it out; at distance 300 the
                        // force is 100 * 0.02 = 2.
                        val diff = dist - springTarget
                        val force = diff * 0.02f
                        val fx = (dx / dist) * force
                        val fy = (dy / dist) * force
                        n.velocity = n.velocity.copy(x = n.velocity.x + fx, y = n.velocity.y + fy)
                        // The local node takes the equal and opposite push from every peer, which
                        // the centring pull above counteracts.
                        local.velocity = local.velocity.copy(x = local.velocity.x - fx, y = local.velocity.y - fy)
                    }
                }
            }

            // Velocity application & friction
            updatedNodes.forEach { (key, n) ->
                n.velocity = n.velocity * 0.8f
                // Damping by 0.8 per frame shrinks a velocity of 10 to 8, then 6.4, so motion dies
                // out once the forces balance.
                n.position = n.position + n.velocity
            }

            // Publishing a new map triggers recomposition of the canvas and icons below.
            nodes = updatedNodes
            delay(16) // ~60fps
        }
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val boxWidth = constraints.maxWidth.toFloat()
        val boxHeight = constraints.maxHeight.toFloat()
        
        // World point (500, 500) is drawn at the box centre; a node at world x 800 in a
        // 1000-px-wide box lands at 500 + 300 * 0.5 = 650.
        val cx = boxWidth / 2f
        val cy = boxHeight / 2f

        val scaleFactor = 0.5f

        val context = LocalContext.current
        // Remembered so the SVG-capable loader is built once instead of on each of the frequent
        // recompositions.
        val imageLoader = remember {
            ImageLoader.Builder(context)
                .components { add(SvgDecoder.Factory()) }
                .build()
        }

        Canvas(modifier = Modifier.fillMaxSize()) {
            nodes.forEach { (id, node) ->
                if (id != localDeviceId) {
                    val local = nodes[localDeviceId]
                    if (local != null) {
                        val p1 = Offset(
                            cx + (node.position.x - 500f) * scaleFactor,
                            cy + (node.position.y - 500f) * scaleFactor
                        )
                        val p2 = Offset(
                            cx + (local.position.x - 500f) * scaleFactor,
                            cy + (local.position.y - 500f) * scaleFactor
                        )
                        // Online peers get a blue link and offline peers a grey one, both drawn at
                        // half alpha.
                        val lineColor = if (node.isOnline) Color(0xFF3B82F6) else Color.Gray
                        
                        drawLine(
                            color = lineColor.copy(alpha = 0.5f),
                            start = p1,
                            end = p2,
                            strokeWidth = 3f * scaleFactor
                        )
                    }
                }
            }
        }

        val density = LocalDensity.current

        nodes.forEach { (id, node) ->
            val osLower = node.os.lowercase()
            // The first matching branch wins, so the order sets precedence; the local device gets
            // the Android icon whatever its os string, and names matching nothing get the console
            // icon.
            val iconPath = when {
                id == localDeviceId -> "file:///android_asset/icons/os-android.svg"
                osLower.contains("win") -> "file:///android_asset/icons/os-win.svg"
                osLower.contains("android") -> "file:///android_asset/icons/os-android.svg"
                osLower.contains("mac") || osLower.contains("apple") || osLower.contains("ios") -> "file:///android_asset/icons/os-mac.svg"
                osLower.contains("linux") || osLower.contains("ubuntu") || osLower.contains("debian") || osLower.contains("fedora") || osLower.contains("arch") -> "file:///android_asset/icons/os-linux.svg"
                else -> "file:///android_asset/icons/os-console.svg"
            }

            val iconSizeDp = 24.dp
            val iconSizePx = with(density) { iconSizeDp.toPx() }
            
            // Uses the same world-to-screen mapping as the lines, so each icon sits on the end of
            // its line.
            val px = cx + (node.position.x - 500f) * scaleFactor
            val py = cy + (node.position.y - 500f) * scaleFactor

            // Shifted by half the icon size so the icon is centred on the node's point instead of
            // hanging from its top-left corner.
            Box(
                modifier = Modifier
                    .offset { IntOffset(
                        (px - iconSizePx / 2f).roundToInt(),
                        (py - iconSizePx / 2f).roundToInt()
                    ) }
                    .size(iconSizeDp)
            ) {
                // Offline peers are drawn greyed out
                val colorFilter = if (!node.isOnline) ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) }) else null

                // Alpha marks each node's role: the local device is fully opaque, online peers are
                // at 0.65 and offline peers at 0.4, in addition to the grey filter on offline
                // ones.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(iconPath)
                        .build(),
                    contentDescription = node.os,
                    imageLoader = imageLoader,
                    modifier = Modifier.fillMaxSize(),
                    alpha = if (id == localDeviceId) 1.0f else if (node.isOnline) 0.65f else 0.4f,
                    colorFilter = colorFilter
                )
            }
        }
    }
}
