/*
 * Shows a peer's remote desktop and drives one session for it through NodeViewModel.
 * RemoteDesktopScreen keeps the local choices (bitrate, original size, control, keyboard panel,
 * canvas size) in remembered state. It starts the session through startSessionFromState, which
 * reads those choices at call time, so a setter must run before the restart that should send its
 * value. Frames arrive from the view model's remoteDesktopFrame flow, are turned from BGRA bytes
 * into a bitmap by frameBitmap and are drawn fitted into the canvas. Input goes the other way: a
 * tap is mapped from canvas pixels to remote pixels, and each newly typed character is sent as a
 * keysym from a coroutine.
 */
package net.sytenex.app.pages.resources

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.launch
import net.sytenex.app.R
import net.sytenex.app.viewmodel.NodeState
import net.sytenex.app.viewmodel.NodeViewModel
import net.sytenex.app.viewmodel.RemoteDesktopFrameState

// State readers and writers used by RemoteDesktopScreen, and the callbacks that (re)start a session.

private fun readUiState(uiState: State<NodeState>): NodeState = uiState.value

private fun readFrameState(frameState: State<RemoteDesktopFrameState>): RemoteDesktopFrameState = frameState.value

private fun isRemoteControlEnabled(remoteControlEnabled: MutableState<Boolean>): Boolean = remoteControlEnabled.value

private fun setRemoteControlEnabled(remoteControlEnabled: MutableState<Boolean>, value: Boolean) {
    remoteControlEnabled.value = value
}

private fun isOriginalSizeEnabled(originalSizeEnabled: MutableState<Boolean>): Boolean = originalSizeEnabled.value

private fun setOriginalSizeEnabled(originalSizeEnabled: MutableState<Boolean>, value: Boolean) {
    originalSizeEnabled.value = value
}

private fun readBitrateBps(bitrateBps: MutableState<Int>): Int = bitrateBps.value

private fun setBitrateBps(bitrateBps: MutableState<Int>, value: Int) {
    bitrateBps.value = value
}

private fun isKeyboardPanelOpen(keyboardPanelOpen: MutableState<Boolean>): Boolean = keyboardPanelOpen.value

private fun setKeyboardPanelOpen(keyboardPanelOpen: MutableState<Boolean>, value: Boolean) {
    keyboardPanelOpen.value = value
}

private fun readMockKeyboardInput(mockKeyboardInput: MutableState<String>): String = mockKeyboardInput.value

private fun setMockKeyboardInput(mockKeyboardInput: MutableState<String>, value: String) {
    mockKeyboardInput.value = value
}

private fun readCanvasWidth(canvasWidth: MutableState<Float>): Float = canvasWidth.value

private fun setCanvasWidth(canvasWidth: MutableState<Float>, value: Float) {
    canvasWidth.value = value
}

private fun readCanvasHeight(canvasHeight: MutableState<Float>): Float = canvasHeight.value

private fun setCanvasHeight(canvasHeight: MutableState<Float>, value: Float) {
    canvasHeight.value = value
}

/**
 * Reads both settings when called, not when the calling lambda was built, so the quality menu can
 * store the new bitrate first and then call this to send it.
 */
private fun startSessionFromState(
    viewModel: NodeViewModel,
    peerId: String,
    resourceId: String,
    originalSizeEnabled: MutableState<Boolean>,
    bitrateBps: MutableState<Int>
) {
    viewModel.startRemoteDesktopSession(peerId, resourceId, isOriginalSizeEnabled(originalSizeEnabled), readBitrateBps(bitrateBps))
}

private fun toggleOriginalSize(
    isSessionActive: Boolean,
    viewModel: NodeViewModel,
    peerId: String,
    resourceId: String,
    originalSizeEnabled: MutableState<Boolean>,
    bitrateBps: MutableState<Int>
) {
    setOriginalSizeEnabled(originalSizeEnabled, !isOriginalSizeEnabled(originalSizeEnabled))
    if (isSessionActive) { startSessionFromState(viewModel, peerId, resourceId, originalSizeEnabled, bitrateBps) }
}

/**
 * Stores the new value and restarts only a connected or connecting session, passing the value
 * directly. With no live session the choice is just kept, and the next start reads it.
 */
private fun onOriginalSizeChanged(
    isSessionActive: Boolean,
    viewModel: NodeViewModel,
    peerId: String,
    resourceId: String,
    originalSizeEnabled: MutableState<Boolean>,
    bitrateBps: MutableState<Int>,
    it: Boolean
) {
    setOriginalSizeEnabled(originalSizeEnabled, it)
    if (isSessionActive) { viewModel.startRemoteDesktopSession(peerId, resourceId, it, readBitrateBps(bitrateBps)) }
}

private fun isQualityMenuExpanded(qualityMenuExpanded: MutableState<Boolean>): Boolean = qualityMenuExpanded.value

private fun setQualityMenuExpanded(qualityMenuExpanded: MutableState<Boolean>, value: Boolean) {
    qualityMenuExpanded.value = value
}

@Composable
private fun RemoteDesktopScreenContent(
    peerId: String,
    resourceId: String,
    viewModel: NodeViewModel,
    modifier: Modifier
) {
    RemoteDesktopScreen(peerId, resourceId, viewModel, modifier)
}

/** Quality menu entries: label and bitrate. */
private val qualities = listOf(
    R.string.rd_quality_low to 500_000,
    R.string.rd_quality_standard to 1_500_000,
    R.string.rd_quality_high to 4_000_000,
    R.string.rd_quality_ultra to 8_000_000,
)

/** X11 keysym of a typed character: Latin-1 as is, the rest in the Unicode range. */
private fun keysymOf(c: Char): Int = if (c.code < 0x100) c.code else 0x01000000 + c.code

/** A BGRA frame as a bitmap. */
private fun frameBitmap(frame: RemoteDesktopFrameState): Bitmap {
    // Each pixel reads four bytes in B, G, R, A order from index i*4, so bgraData must hold at
    // least width*height*4 bytes; an 800x600 frame needs 1,920,000.
    val d = frame.bgraData
    // Repacks each pixel into the ARGB int layout: alpha goes to bits 24-31, red to 16-23, green
    // to 8-15 and blue to 0-7. Masking with 0xFF stops a negative signed byte from filling the
    // high bits. For B=0x10, G=0x20, R=0x30, A=0xFF the pixel is 0xFF302010.
    val pixels = IntArray(frame.width * frame.height) { i ->
        val o = i * 4
        (d[o + 3].toInt() and 0xFF shl 24) or (d[o + 2].toInt() and 0xFF shl 16) or (d[o + 1].toInt() and 0xFF shl 8) or (d[o].toInt() and 0xFF)
    }
    return Bitmap.createBitmap(pixels, frame.width, frame.height, Bitmap.Config.ARGB_8888)
}

/**
 * The remote screen of a peer: the latest frame scaled into the canvas, the session state, the
 * quality menu, original size, control (a tap clicks at the matching remote point) and a keyboard
 * panel. Leaving the screen ends the session.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RemoteDesktopScreen(peerId: String, resourceId: String, viewModel: NodeViewModel, modifier: Modifier = Modifier) {
    // Both flows are collected as State, so a new node state or a new frame recomposes the screen.
    val uiState = viewModel.node.collectAsState()
    val frameState = viewModel.remoteDesktopFrame.collectAsState()
    val remoteControlEnabled = remember { mutableStateOf(false) }
    val originalSizeEnabled = remember { mutableStateOf(false) }
    // Starts at the standard entry of qualities, 1,500,000 bps; the button label is looked up from
    // this value.
    val bitrateBps = remember { mutableIntStateOf(qualities[1].second) }
    val keyboardPanelOpen = remember { mutableStateOf(false) }
    val mockKeyboardInput = remember { mutableStateOf("") }
    // Canvas size in pixels, written by onSizeChanged and read by the tap handler to undo the fit
    // scaling.
    val canvasWidth = remember { mutableFloatStateOf(0f) }
    val canvasHeight = remember { mutableFloatStateOf(0f) }
    val qualityMenuExpanded = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on peer and resource. Entering starts a session with the current settings, and leaving
    // or a key change runs onDispose, which stops the session for the pair this effect was started
    // with.
    DisposableEffect(peerId, resourceId) {
        startSessionFromState(viewModel, peerId, resourceId, originalSizeEnabled, bitrateBps)
        onDispose { viewModel.stopRemoteDesktopSession(peerId, resourceId) }
    }
    val session = readUiState(uiState).remoteDesktopSessions[resourceId]
    // A session counts as active while connecting as well as when connected; the original-size
    // switch restarts only an active session.
    val isSessionActive = session != null && (session.isConnected || session.isConnecting)
    // The frame flow is not per resource, so a frame of another resource, or one with zero width,
    // is treated as no frame and the waiting text shows.
    val frame = readFrameState(frameState).takeIf { it.resourceId == resourceId && it.width > 0 }

    Column(modifier, Arrangement.Top) {
        FlowRow(Modifier.fillMaxWidth()) { // wraps on a narrow screen, each label beside its switch
            Box {
                OutlinedButton(onClick = { setQualityMenuExpanded(qualityMenuExpanded, true) }) {
                    // Shows the label of the entry whose bitrate equals the current one; a value
                    // outside the list falls back to the standard label.
                    Text(stringResource(qualities.firstOrNull { it.second == readBitrateBps(bitrateBps) }?.first ?: R.string.rd_quality_standard))
                }
                DropdownMenu(expanded = isQualityMenuExpanded(qualityMenuExpanded), onDismissRequest = { setQualityMenuExpanded(qualityMenuExpanded, false) }) {
                    for ((label, bps) in qualities) {
                        // Choosing an entry restarts the session with that bitrate whether or not
                        // a session is active.
                        DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = {
                            setQualityMenuExpanded(qualityMenuExpanded, false)
                            setBitrateBps(bitrateBps, bps)
                            startSessionFromState(viewModel, peerId, resourceId, originalSizeEnabled, bitrateBps)
                        })
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.rd_original_size))
                Switch(isOriginalSizeEnabled(originalSizeEnabled), { onOriginalSizeChanged(isSessionActive, viewModel, peerId, resourceId, originalSizeEnabled, bitrateBps, it) })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.rd_control))
                Switch(isRemoteControlEnabled(remoteControlEnabled), { setRemoteControlEnabled(remoteControlEnabled, it) })
            }
        }
        // The error codes "refused" and "stopped" map to localized messages; any other error text
        // is shown as it is.
        session?.error?.let {
            Text(
                when (it) {
                    "refused" -> stringResource(R.string.err_peer_refused)
                    "stopped" -> stringResource(R.string.err_peer_stopped_screen)
                    else -> it
                },
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Toggles the panel. Closing it keeps the typed text, so reopening continues from the same
        // baseline.
        TextButton(onClick = { setKeyboardPanelOpen(keyboardPanelOpen, !isKeyboardPanelOpen(keyboardPanelOpen)) }) {
            Text(stringResource(R.string.rd_type_here))
        }
        if (isKeyboardPanelOpen(keyboardPanelOpen)) {
            // Only characters appended at the end are sent: going from "ab" to "abc" sends 'c',
            // and pasting "xyz" sends x, y, z in order from one coroutine. A deletion or an edit
            // inside the text sends nothing and just becomes the new baseline.
            OutlinedTextField(
                value = readMockKeyboardInput(mockKeyboardInput),
                onValueChange = { text ->
                    val old = readMockKeyboardInput(mockKeyboardInput)
                    val typed = if (text.startsWith(old)) text.substring(old.length) else ""
                    setMockKeyboardInput(mockKeyboardInput, text)
                    scope.launch { for (c in typed) sendKeyPress(resourceId, keysymOf(c), peerId) }
                },
                label = { Text(stringResource(R.string.rd_type_here)) },
                modifier = Modifier.fillMaxWidth(),
            )
            // Special keys have their own buttons because the text field only sends appended
            // characters. Clear empties the field, and with it the baseline, without sending
            // anything to the peer.
            Row {
                TextButton(onClick = { scope.launch { sendEnter(resourceId, peerId) } }) { Text("Enter") }
                TextButton(onClick = { scope.launch { sendBackspace(resourceId, peerId) } }) { Text("Backspace") }
                TextButton(onClick = { scope.launch { sendTab(resourceId, peerId) } }) { Text("Tab") }
                TextButton(onClick = { scope.launch { sendEscape(resourceId, peerId) } }) { Text("Esc") }
                TextButton(onClick = { setMockKeyboardInput(mockKeyboardInput, "") }) { Text(stringResource(R.string.rd_clear)) }
            }
        }
        // Read here because stringResource is composable and cannot run inside the semantics
        // block.
        val desktop = stringResource(R.string.svc_desktop)
        Box(
            Modifier.fillMaxSize()
                .semantics { contentDescription = desktop }
                .onSizeChanged {
                    // Stored as floats so the tap handler can divide them by the frame size
                    // without conversion.
                    setCanvasWidth(canvasWidth, it.width.toFloat())
                    setCanvasHeight(canvasHeight, it.height.toFloat())
                }
                .pointerInput(frame?.width, frame?.height, session?.remoteWidth) {
                    detectTapGestures { tap ->
                        val f = frame ?: return@detectTapGestures
                        // A tap does nothing without a frame, with control off, with no session,
                        // or while the remote width is still 0.
                        if (!isRemoteControlEnabled(remoteControlEnabled) || session == null || session.remoteWidth == 0) return@detectTapGestures
                        // the frame is drawn to fit the canvas, centred, keeping its aspect
                        val scale = minOf(readCanvasWidth(canvasWidth) / f.width, readCanvasHeight(canvasHeight) / f.height)
                        // Worked example: a 1000x500 canvas and an 800x600 frame give scale
                        // min(1.25, 0.833) = 0.833. The image is then 666.7 pixels wide, with a
                        // 166.7-pixel bar on each side, and a tap at (500, 250) lands on frame
                        // point (400, 300).
                        val x = (tap.x - (readCanvasWidth(canvasWidth) - f.width * scale) / 2) / scale
                        val y = (tap.y - (readCanvasHeight(canvasHeight) - f.height * scale) / 2) / scale
                        // Taps in the bars beside or above the image fall outside the frame and
                        // are dropped; in the example above, x=100 maps to -80.
                        if (x < 0 || y < 0 || x >= f.width || y >= f.height) return@detectTapGestures
                        // Frame pixels are rescaled to the remote screen's size, which can differ
                        // from the frame's. Point (400, 300) of an 800x600 frame on a 1920x1080
                        // remote becomes (960, 540).
                        val rx = (x * session.remoteWidth / f.width).toInt()
                        val ry = (y * session.remoteHeight / f.height).toInt()
                        scope.launch { sendMouseClick(resourceId, rx, ry, peerId) }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            if (frame == null) {
                Text(stringResource(R.string.rd_waiting_frame))
            } else {
                // The conversion runs only when a new frame object arrives, not on each
                // recomposition caused by a toggle or a keystroke.
                val image = remember(frame) { frameBitmap(frame).asImageBitmap() }
                // Image's default fit-and-centre scaling is the placement the tap handler assumes
                // when it maps a tap back to the frame.
                Image(image, contentDescription = null, modifier = Modifier.fillMaxSize())
            }
        }
    }
}
