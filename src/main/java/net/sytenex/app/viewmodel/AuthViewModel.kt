/*
 * Keeps all app state in StateFlows that the UI collects, backed by private SharedPreferences for
 * the server, session token, device id, settings and stashed shares. Sign-in takes two steps:
 * login keeps the server's session only in memory, then enterWorkspace persists it and
 * openWorkspace starts NativeNode against the relay the session names; a stored token instead goes
 * through checkStoredToken straight to openWorkspace. NativeNode reports back through onNodeEvent,
 * which rebuilds the peer list and link states and routes peer replies into NodeState by command.
 * Outgoing commands are JSON strings with cmd and data fields sent through
 * NativeNode.sendP2pMessage, and logout or onCleared stop the node.
 */
package net.sytenex.app.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.sytenex.app.BuildConfig
import net.sytenex.app.R
import net.sytenex.app.core.Locales
import net.sytenex.app.core.NativeNode
import net.sytenex.app.core.NotesManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * RestoreFailed is set only when a stored token could not be checked because the server was
 * unreachable; a rejected token goes to NeedAuth instead.
 */
enum class AuthPhase { Checking, RestoreFailed, NeedAuth, Authenticated }

/** A device of the mesh; resourcesJson is the JSON array of its advertised resources. */
data class PeerNode(
    val id: String,
    val name: String,
    val os: String,
    val isOnline: Boolean,
    val resourcesJson: String
)

/**
 * Immutable snapshot that is replaced as a whole through _node.update; fileResponses,
 * sysInfoResponses and remoteDesktopSessions are keyed by resource id, transfers by transfer id,
 * and notesSyncTrigger is a counter that popNotesPullQueue raises.
 */
data class NodeState(
    val connected: Boolean = false,
    val peers: List<PeerNode> = emptyList(),
    val localResources: List<LocalResource> = emptyList(),
    val fileResponses: Map<String, EntriesResponseData> = emptyMap(),
    val sysInfoResponses: Map<String, SysInfoData> = emptyMap(),
    val serviceListResponses: Map<String, List<OSServiceInfo>> = emptyMap(),
    val syncFolderStates: Map<String, Map<String, List<SyncFileInfo>>> = emptyMap(),
    val notesSyncTrigger: Int = 0,
    val notesNeedsPull: List<String> = emptyList(),
    val notesConflicts: List<NoteConflict> = emptyList(),
    val remoteDesktopSessions: Map<String, RemoteDesktopSessionState> = emptyMap(),
    val transfers: Map<String, FileTransferState> = emptyMap()
) {
    /**
     * Recomputed from peers on every read; broadcastP2pMessage sends only to these.
     */
    val activePeers: List<PeerNode> get() = peers.filter { it.isOnline }
}

/**
 * Which local services this device offers; read from the files and network preferences at startup
 * and passed to NativeNode.start and NativeNode.announce.
 */
data class SharedServices(val files: Boolean = false, val network: Boolean = false)

/**
 * downloading is true while installUpdate runs; url and version come from the server's /update
 * answer.
 */
data class UpdateOffer(val version: Int, val currentVersion: Int, val downloading: Boolean, val url: String)

/**
 * Derived per peer in onNodeEvent from the peer's online flag and the node's connection.
 */
enum class LinkState { Connecting, Connected, Offline }

/**
 * Both names denote one class, so either resolves to the same view model instance.
 */
typealias NodeViewModel = AuthViewModel

/**
 * The one view model of the app: sign-in and stored session, the node and its peers' answers,
 * shares, settings and the in-app update.
 */
class AuthViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Single store for server URL, token, account, device id and name, settings, shared services
     * and stashed share URIs; the tests write the same file before launching.
     */
    private val prefs = app.getSharedPreferences(Locales.PREFS, Context.MODE_PRIVATE)

    /**
     * Each private MutableStateFlow is exposed read-only through the public StateFlow that follows
     * it, so only this class writes them.
     */
    private val _ui = MutableStateFlow(AuthState())
    val ui: StateFlow<AuthState> = _ui
    private val _node = MutableStateFlow(NodeState())
    val node: StateFlow<NodeState> = _node
    private val _peerLinks = MutableStateFlow<Map<String, LinkState>>(emptyMap())
    val peerLinks: StateFlow<Map<String, LinkState>> = _peerLinks
    /**
     * Starts from the stored flags, so a restart keeps offering the same services.
     */
    private val _shared = MutableStateFlow(SharedServices(prefs.getBoolean("files", false), prefs.getBoolean("network", false)))
    val shared: StateFlow<SharedServices> = _shared
    private val _update = MutableStateFlow<UpdateOffer?>(null)
    val update: StateFlow<UpdateOffer?> = _update
    private val _turnRegion = MutableStateFlow<String?>(null)
    val turnRegion: StateFlow<String?> = _turnRegion
    private val _pendingShare = MutableStateFlow<List<Uri>>(emptyList())
    val pendingShare: StateFlow<List<Uri>> = _pendingShare
    /**
     * Stored defaults are theme "system", graph on and language "system"; the !! relies on those
     * non-null defaults.
     */
    private val _settingsState = MutableStateFlow(
        AppSettings(prefs.getString("theme", "system")!!, prefs.getBoolean("graph", true), prefs.getString("language", "system")!!)
    )
    val settingsState: StateFlow<AppSettings> = _settingsState
    /** The latest remote-desktop frame; width 0 until the first arrives. */
    val remoteDesktopFrame = MutableStateFlow(RemoteDesktopFrameState("", ByteArray(0), 0, 0, 0))

    val notesManager = NotesManager(app)
    /**
     * Generated once as a random UUID and persisted, so NativeNode.start gets the same id across
     * launches.
     */
    val localDeviceId: String = prefs.getString("device_id", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }

    /** Session handed out by a sign-in that has not entered the workspace yet. */
    private var signedIn: JSONObject? = null
    /**
     * Holds the running login so that a repeated login cancels the previous one before it can set
     * signedIn.
     */
    private var loginJob: Job? = null

    /**
     * The listener is registered before any NativeNode.start call, so node events from the first
     * start are routed here; with a stored token the restore begins at once.
     */
    init {
        NativeNode.listener = ::onNodeEvent
        if (prefs.getString("token", null) != null) checkStoredToken()
        else _ui.value = AuthState(phase = AuthPhase.NeedAuth)
    }

    /**
     * Strings are looked up through the Context returned by Locales.wrap rather than the plain
     * application.
     */
    private fun text(id: Int): String = Locales.wrap(getApplication()).getString(id)

    /**
     * Falls back to a local address when no server is stored; the tests point this key at their
     * server.
     */
    private fun serverUrl(): String = prefs.getString("server", null) ?: "http://localhost:8787"

    /**
     * Blocking request that returns the status code and body text; callers run it on
     * Dispatchers.IO inside runCatching, so connection failures surface as a failed Result.
     */
    private fun http(method: String, path: String, body: JSONObject? = null, token: String? = null): Pair<Int, String> {
        val c = URL(serverUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 5000
        c.readTimeout = 10000
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = c.responseCode
        // HttpURLConnection throws from inputStream for error statuses, so those bodies come from
        // errorStream, which may be null.
        val stream = if (code < 400) c.inputStream else c.errorStream
        return code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
    }

    // ---- sign-in -------------------------------------------------------------------------

    fun checkStoredToken() {
        // Without a token there is nothing to restore, so the account is cleared too and sign-in
        // is shown.
        val token = prefs.getString("token", null) ?: return forgetSession()
        // Marks the restore as running with the stored account name while leaving the phase as it
        // was.
        _ui.update { it.copy(isAuthenticating = true, accountName = prefs.getString("account", null), hasToken = true) }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { http("GET", "/session", token = token) } }
            val (code, body) = result.getOrElse {
                // An unreachable server leaves the token stored, so a later checkStoredToken can
                // try again.
                _ui.update { it.copy(phase = AuthPhase.RestoreFailed, isAuthenticating = false, loginError = text(R.string.ws_cannot_reach)) }
                return@launch
            }
            // The /session answer is used as the session itself, so it must carry account,
            // relay_host and relay_port as a login answer does; the token is read from prefs.
            if (code == 200) {
                openWorkspace(JSONObject(body))
            } else {
                // Any other status, such as 401, drops only the token; the account name stays
                // stored.
                prefs.edit().remove("token").apply()
                _ui.value = AuthState(phase = AuthPhase.NeedAuth, loginError = text(R.string.err_session_expired))
            }
        }
    }

    fun forgetSession() {
        prefs.edit().remove("token").remove("account").apply()
        _ui.value = AuthState(phase = AuthPhase.NeedAuth)
    }

    /**
     * On a 200 answer the session is kept in signedIn only and onSuccess hands control back to the
     * caller; nothing is persisted until enterWorkspace. Guest sign-in skips the field check.
     */
    fun login(email: String, pass: String, guest: Boolean, onSuccess: () -> Unit) {
        if (!guest && (email.isBlank() || pass.isBlank())) {
            _ui.update { it.copy(loginError = "Enter your e-mail and password") }
            return
        }
        // Cancelling the earlier attempt keeps its late answer from overwriting signedIn or the
        // error after a newer attempt started.
        loginJob?.cancel()
        _ui.update { it.copy(isAuthenticating = true, loginError = null) }
        loginJob = viewModelScope.launch {
            // Guest sign-in sends only the guest flag; the e-mail is trimmed but the password is
            // sent as typed.
            val body = if (guest) JSONObject().put("guest", true) else JSONObject().put("email", email.trim()).put("password", pass)
            val result = withContext(Dispatchers.IO) { runCatching { http("POST", "/login", body) } }
            // Inside this fallback, text still means the string lookup, since the destructured
            // text exists only after this statement.
            val (code, text) = result.getOrElse {
                _ui.update { it.copy(isAuthenticating = false, loginError = text(R.string.ws_cannot_reach)) }
                return@launch
            }
            // Both answers are parsed as JSON: success carries account and token, failure an error
            // field.
            val json = JSONObject(text)
            if (code == 200) {
                signedIn = json
                _ui.update { it.copy(isAuthenticating = false, accountName = json.getString("account")) }
                onSuccess()
            } else {
                _ui.update { it.copy(isAuthenticating = false, loginError = json.optString("error")) }
            }
        }
    }

    /** Stores the device name and the session handed out by [login], then opens the workspace. */
    fun enterWorkspace(name: String) {
        // Does nothing unless a login succeeded since the last call, so a second call cannot
        // reopen the workspace.
        val session = signedIn ?: return
        // The token must be stored before openWorkspace, which reads it back from prefs for
        // NativeNode.start.
        prefs.edit().putString("device_name", name).putString("token", session.getString("token"))
            .putString("account", session.getString("account")).apply()
        signedIn = null
        openWorkspace(session)
    }

    /**
     * Shared end of both sign-in paths: replaces the whole UI state, moves stashed shares into the
     * live queue, starts the node and checks for an update. Needs token and device_name in prefs
     * and account, relay_host and relay_port in the session.
     */
    private fun openWorkspace(session: JSONObject) {
        _ui.value = AuthState(isLoggedIn = true, accountName = session.getString("account"), hasToken = true, phase = AuthPhase.Authenticated)
        _turnRegion.value = session.optString("region")
        val stashed = prefs.getStringSet("stash", emptySet())!!.map(Uri::parse)
        if (stashed.isNotEmpty()) {
            // The stash is removed before enqueueing, so a stashed share is handed over only once
            // even if the workspace opens again.
            prefs.edit().remove("stash").apply()
            enqueueShared(stashed)
        }
        NativeNode.start(
            session.getString("relay_host"), session.getInt("relay_port"), prefs.getString("token", "")!!,
            localDeviceId, prefs.getString("device_name", "")!!, _shared.value.files, _shared.value.network
        )
        checkForUpdate()
    }

    fun logout() {
        // The token is read before it is removed, so the background /logout call can still
        // authorize itself.
        val token = prefs.getString("token", null)
        NativeNode.stop()
        prefs.edit().remove("token").remove("account").apply()
        // Every flow fed by the node or the session is reset, so a later sign-in starts from empty
        // peers, links and offers.
        _node.value = NodeState()
        _peerLinks.value = emptyMap()
        _update.value = null
        _ui.value = AuthState(phase = AuthPhase.NeedAuth)
        // Runs after local state is cleared, and its failure is ignored.
        if (token != null) viewModelScope.launch(Dispatchers.IO) { runCatching { http("POST", "/logout", token = token) } }
    }

    // ---- settings and update ------------------------------------------------------------

    fun setSharedServices(files: Boolean, network: Boolean) {
        // Persisted before announcing, so the next openWorkspace starts the node with the same
        // flags.
        prefs.edit().putBoolean("files", files).putBoolean("network", network).apply()
        _shared.value = SharedServices(files, network)
        NativeNode.announce(files, network)
    }

    fun updateSettings(settings: AppSettings) {
        // commit() writes synchronously, unlike apply() elsewhere, so the settings are on disk
        // before _settingsState changes and the theme recomposes.
        prefs.edit().putString("theme", settings.theme).putBoolean("graph", settings.showNetworkGraph)
            .putString("language", settings.language).commit()
        _settingsState.value = settings
    }

    /**
     * A failed request or a status other than 200 leaves _update untouched; only a version code
     * above the installed one is offered, e.g. 12 against an installed 11.
     */
    private fun checkForUpdate() {
        viewModelScope.launch {
            // getOrNull turns any request failure into null, which the elvis turns into an early
            // return.
            val (code, body) = withContext(Dispatchers.IO) { runCatching { http("GET", "/update") }.getOrNull() } ?: return@launch
            if (code != 200) return@launch
            val offer = JSONObject(body)
            if (offer.getInt("version") > BuildConfig.VERSION_CODE) {
                _update.value = UpdateOffer(offer.getInt("version"), BuildConfig.VERSION_CODE, false, offer.getString("url"))
            }
        }
    }

    fun installUpdate() {
        val offer = _update.value ?: return
        // The offer is marked as downloading first; success clears it, failure restores the
        // original with downloading false so it can be offered again.
        _update.value = offer.copy(downloading = true)
        viewModelScope.launch {
            runCatching { downloadUpdateAvailable(offer.url) }
                .onSuccess { _update.value = null }
                .onFailure { _update.value = offer }
        }
    }

    fun dismissUpdate() {
        // Hides the offer only until the next checkForUpdate, which each openWorkspace runs.
        _update.value = null
    }

    // ---- shares -------------------------------------------------------------------------

    fun enqueueShared(uris: List<Uri>) {
        // Appends, so shares arriving while earlier ones wait are added to them and duplicates are
        // kept.
        _pendingShare.update { it + uris }
    }

    /** Keeps a share that arrived before sign-in; it joins the queue once the workspace opens. */
    fun stashPendingShare(uris: List<Uri>) {
        // Builds a new set with + instead of changing the instance getStringSet returns, as
        // Android requires; as a set it holds each URI string once.
        prefs.edit().putStringSet("stash", prefs.getStringSet("stash", emptySet())!! + uris.map { it.toString() }).apply()
    }

    fun clearPendingShare() {
        _pendingShare.value = emptyList()
    }

    // ---- node ---------------------------------------------------------------------------

    /** Sends a message to every online peer's resources of [resourceType]; [build] gets each resource id. */
    fun broadcastP2pMessage(resourceType: String, build: (String) -> String) {
        // Resources are parsed from each peer's stored JSON on every call; a peer with two
        // matching resources gets two messages, one per id.
        for (peer in _node.value.activePeers) {
            val resources = JSONArray(peer.resourcesJson)
            for (i in 0 until resources.length()) {
                val res = resources.getJSONObject(i)
                if (res.optString("resource_type") == resourceType) NativeNode.sendP2pMessage(peer.id, build(res.getString("id")))
            }
        }
    }

    fun updateFileResponse(resourceId: String, response: EntriesResponseData) {
        // Replaces any earlier listing for that resource, so only the latest answer per resource
        // is kept.
        _node.update { it.copy(fileResponses = it.fileResponses + (resourceId to response)) }
    }

    /**
     * Sends nothing itself: it only registers the transfer and its save location, which
     * onFileChunk then fills as FileChunk replies with this transfer id arrive.
     */
    fun startFileDownload(transferId: String, fileName: String, resourceId: String, saveUri: Uri) {
        val transfer = FileTransferState(transferId, fileName, resourceId, isDownload = true, saveUri = saveUri)
        _node.update { it.copy(transfers = it.transfers + (transferId to transfer)) }
    }

    /**
     * Reads the whole file into memory, then sends it as FileUploadChunk messages of at most CHUNK
     * bytes, each Base64 encoded with its index and total, raising the transfer's progress after
     * each send.
     */
    fun uploadFile(peerId: String, resourceId: String, uri: Uri, dir: String) {
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            // The name comes from the provider's display name, then the URI's last path segment,
            // then a localised default.
            val name = app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: uri.lastPathSegment ?: text(R.string.share_default_name)
            // A URI that cannot be opened ends the upload before any transfer is registered.
            val bytes = app.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@launch
            val transferId = UUID.randomUUID().toString()
            // Ceiling division with at least one chunk, so an empty file still sends one empty
            // chunk; 100000 bytes give (100000 + 49151) / 49152 = 3 chunks.
            val chunks = maxOf(1, (bytes.size + CHUNK - 1) / CHUNK)
            _node.update { it.copy(transfers = it.transfers + (transferId to FileTransferState(transferId, name, resourceId, false, chunks))) }
            for (i in 0 until chunks) {
                // The last range stops at the file's end: for 100000 bytes the third chunk runs
                // from 98304 to 100000, 1696 bytes.
                val part = bytes.copyOfRange(i * CHUNK, minOf(bytes.size, (i + 1) * CHUNK))
                val data = JSONObject().put("transfer_id", transferId).put("resource_id", resourceId).put("path", dir)
                    .put("name", name).put("index", i).put("total", chunks).put("data", Base64.encodeToString(part, Base64.NO_WRAP))
                NativeNode.sendP2pMessage(peerId, JSONObject().put("cmd", "FileUploadChunk").put("data", data).toString())
                val done = i + 1 == chunks
                // Progress counts chunks handed to the node, not chunks the peer confirmed; the
                // last one marks the transfer complete.
                _node.update { s -> s.copy(transfers = s.transfers + (transferId to s.transfers[transferId]!!.copy(receivedChunks = i + 1, isComplete = done))) }
            }
        }
    }

    fun startRemoteDesktopSession(peerId: String, resourceId: String, originalSize: Boolean, bitrateBps: Int) {
        // The session is recorded as connecting before the request goes out, so a
        // RemoteDesktopStarted or RemoteDesktopError reply finds it in updateSession; a new start
        // replaces any earlier entry for the resource.
        _node.update { it.copy(remoteDesktopSessions = it.remoteDesktopSessions + (resourceId to RemoteDesktopSessionState(resourceId, isConnecting = true))) }
        val data = JSONObject().put("resource_id", resourceId).put("original_size", originalSize).put("bitrate_bps", bitrateBps)
        NativeNode.sendP2pMessage(peerId, JSONObject().put("cmd", "RemoteDesktopStart").put("data", data).toString())
    }

    fun stopRemoteDesktopSession(peerId: String, resourceId: String) {
        // Removed locally first, so later session replies for this resource are ignored by
        // updateSession, though frames still update remoteDesktopFrame.
        _node.update { it.copy(remoteDesktopSessions = it.remoteDesktopSessions - resourceId) }
        NativeNode.sendP2pMessage(peerId, JSONObject().put("cmd", "RemoteDesktopStop").put("data", JSONObject().put("resource_id", resourceId)).toString())
    }

    // ---- notes (their page has no route here) -------------------------------------------

    fun popNotesPullQueue(pulled: List<String>) {
        // Drops the pulled names and raises notesSyncTrigger, so even the empty list that
        // resolveNoteConflict passes produces a new NodeState whose counter observers see change.
        _node.update { it.copy(notesNeedsPull = it.notesNeedsPull - pulled.toSet(), notesSyncTrigger = it.notesSyncTrigger + 1) }
    }

    fun dismissNoteConflict(noteName: String) {
        _node.update { it.copy(notesConflicts = it.notesConflicts.filter { c -> c.noteName != noteName }) }
    }

    fun resolveNoteConflict(noteName: String, text: String, broadcast: Boolean) {
        // One timestamp serves both the local save and the broadcast, so peers receive the same
        // last_modified_ms as stored here.
        val now = System.currentTimeMillis()
        notesManager.saveNote(noteName, text, now)
        dismissNoteConflict(noteName)
        popNotesPullQueue(emptyList())
        if (broadcast) broadcastP2pMessage("Notes") { id ->
            JSONObject().put("cmd", "NoteBroadcast").put("data", JSONObject().put("resource_id", id)
                .put("note_name", noteName).put("text", text).put("last_modified_ms", now)).toString()
        }
    }

    // ---- what the relay brings ----------------------------------------------------------

    private fun onNodeEvent(event: JSONObject) {
        // Unknown event types change nothing in NodeState but still refresh peerLinks below.
        when (event.optString("type")) {
            "disconnected" -> _node.update { it.copy(connected = false) }
            "peers" -> {
                // A peers event replaces the whole list and marks the node connected; missing
                // resources become "[]" so broadcastP2pMessage can always parse them.
                val list = event.getJSONArray("peers")
                val peers = (0 until list.length()).map { i ->
                    val p = list.getJSONObject(i)
                    PeerNode(p.getString("id"), p.optString("name"), p.optString("os"), p.optBoolean("online"),
                        p.optJSONArray("resources")?.toString() ?: "[]")
                }
                _node.update { it.copy(connected = true, peers = peers) }
            }
            "msg" -> onPeerMessage(event.getJSONObject("msg"))
        }
        // Rebuilt after every event from the snapshot just written: an offline peer is Offline, an
        // online one Connected while the node is connected and Connecting after a disconnected
        // event.
        val s = _node.value
        _peerLinks.value = s.peers.associate { p ->
            p.id to when {
                !p.isOnline -> LinkState.Offline
                s.connected -> LinkState.Connected
                else -> LinkState.Connecting
            }
        }
    }

    private fun onPeerMessage(msg: JSONObject) {
        val d = msg.getJSONObject("data")
        val resourceId = d.optString("resource_id")
        // Replies are routed by cmd; resource_id is read once for all of them and unknown commands
        // are ignored.
        when (msg.getString("cmd")) {
            "EntriesResponse" -> {
                val list = d.getJSONArray("entries")
                val entries = (0 until list.length()).map { i ->
                    val e = list.getJSONObject(i)
                    NodeFileEntry(e.getString("name"), e.getLong("size"), e.getBoolean("is_dir"))
                }
                updateFileResponse(resourceId, EntriesResponseData(d.optString("request_id"), resourceId, d.getString("path"), entries))
            }
            "SystemInfoResponse" -> {
                // cpu_usage arrives as a JSON number and is narrowed to Float.
                val info = SysInfoData(d.getString("hostname"), d.getString("os"), d.getDouble("cpu_usage").toFloat(),
                    d.getInt("cpu_cores"), d.getLong("used_memory"), d.getLong("total_memory"), d.getLong("uptime"))
                _node.update { it.copy(sysInfoResponses = it.sysInfoResponses + (resourceId to info)) }
            }
            "FileChunk" -> onFileChunk(d)
            "RemoteDesktopStarted" -> updateSession(resourceId) {
                it.copy(isConnected = true, isConnecting = false, error = null, remoteWidth = d.getInt("width"), remoteHeight = d.getInt("height"))
            }
            "RemoteDesktopError" -> updateSession(resourceId) { it.copy(isConnected = false, isConnecting = false, error = d.getString("reason")) }
            "RemoteDesktopFrame" -> remoteDesktopFrame.value = RemoteDesktopFrameState(
                resourceId, Base64.decode(d.getString("bgra"), Base64.DEFAULT), d.getInt("width"), d.getInt("height"), System.currentTimeMillis()
            )
        }
    }

    /**
     * Returning s unchanged from update means replies for stopped or never-started sessions cannot
     * recreate them.
     */
    private fun updateSession(resourceId: String, change: (RemoteDesktopSessionState) -> RemoteDesktopSessionState) {
        _node.update { s ->
            val session = s.remoteDesktopSessions[resourceId] ?: return@update s
            s.copy(remoteDesktopSessions = s.remoteDesktopSessions + (resourceId to change(session)))
        }
    }

    /**
     * Chunks are appended to fileData in arrival order and counted; their index is not read. When
     * the count reaches the total sent with the chunk, the whole array is written to saveUri at
     * once.
     */
    private fun onFileChunk(d: JSONObject) {
        val id = d.getString("transfer_id")
        // Chunks for unknown transfer ids are dropped, so a download must be registered through
        // startFileDownload first.
        val old = _node.value.transfers[id] ?: return
        val t = old.copy(
            totalChunks = d.getInt("total"), receivedChunks = old.receivedChunks + 1,
            fileData = old.fileData + Base64.decode(d.getString("data"), Base64.DEFAULT)
        )
        // For a file sent in three chunks, the third brings receivedChunks to 3, equal to total,
        // which triggers the write and the complete flag.
        val complete = t.receivedChunks == t.totalChunks
        if (complete && t.saveUri != null) {
            getApplication<Application>().contentResolver.openOutputStream(t.saveUri)?.use { it.write(t.fileData) }
        }
        _node.update { it.copy(transfers = it.transfers + (id to t.copy(isComplete = complete))) }
    }

    override fun onCleared() {
        // Stops the node when the view model is destroyed, as logout does.
        NativeNode.stop()
    }

    private companion object {
        /**
         * 48 KiB, 49152 raw bytes per upload chunk; Base64 makes each message about a third
         * larger.
         */
        const val CHUNK = 48 * 1024
    }
}
