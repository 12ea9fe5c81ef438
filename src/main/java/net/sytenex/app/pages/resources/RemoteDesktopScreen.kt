package net.sytenex.app.pages.resources

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import net.sytenex.app.viewmodel.NodeState
import net.sytenex.app.viewmodel.NodeViewModel
import net.sytenex.app.viewmodel.RemoteDesktopFrameState

// State readers and writers used by RemoteDesktopScreen, and the callbacks that (re)start a session.

private fun readUiState(uiState: State<NodeState>): NodeState = uiState.value

private fun readFrameState(frameState: State<RemoteDesktopFrameState>): RemoteDesktopFrameState = frameState.value

private fun isRemoteControlEnabled(remoteControlEnabled: MutableState<Boolean>): Boolean = remoteControlEnabled.value

/**
 * Writing a MutableState makes Compose recompose every reader of this value.
 */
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
 * Reads size and bitrate at call time, so a restart always uses whatever the states hold right
 * now.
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
    // The flip is written before the restart because startSessionFromState reads the state back;
    // swapping the two lines would restart the session with the old size setting.
    setOriginalSizeEnabled(originalSizeEnabled, !isOriginalSizeEnabled(originalSizeEnabled))
    // With no active session only the stored flag changes, and the next start picks it up.
    if (isSessionActive) { startSessionFromState(viewModel, peerId, resourceId, originalSizeEnabled, bitrateBps) }
}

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
    // Passes the new value directly instead of re-reading the state, so the restart cannot see a
    // stale size flag.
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
    // A thin wrapper that forwards every argument unchanged, so both entry points show the same
    // screen.
    RemoteDesktopScreen(peerId, resourceId, viewModel, modifier)
}
