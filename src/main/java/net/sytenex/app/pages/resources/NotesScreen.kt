/*
 * A Compose screen that lists, creates, edits and deletes notes held by viewModel.notesManager,
 * and mirrors each change to peers as JSON P2P commands. The parent drives it with a mode string
 * ("LIST", "NEW" or "EDIT") and with counters for save, delete and refresh. Each LaunchedEffect
 * reacts to a change in its own counter and hands control back through onModeChange. Every
 * outgoing command goes through broadcastNotesCmd, which targets one peer when peerId is set and
 * otherwise asks the view model to broadcast. Pending pulls from nodeState.notesNeedsPull become
 * content requests, and sync conflicts are handled one at a time in a dialog.
 */
package net.sytenex.app.pages.resources

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay

import net.sytenex.app.core.NativeNode
import net.sytenex.app.viewmodel.NodeState
import net.sytenex.app.viewmodel.NodeViewModel

/**
 * The trigger parameters act as counters, not flags. An effect runs when the value changes, and
 * the value 0 is ignored, so each press must raise the count (for example 0 to 1, then 1 to 2).
 * Any mode other than "LIST" shows the editor, but delete only acts in "EDIT".
 */
@Composable
fun NotesScreen(
    peerId: String?,
    resourceId: String,
    nodeState: NodeState,
    viewModel: NodeViewModel,
    mode: String,
    onModeChange: (String) -> Unit,
    triggerSave: Int,
    triggerDelete: Int,
    triggerRefresh: Int,
    modifier: Modifier = Modifier
) {
    val syncTrigger = nodeState.notesSyncTrigger
    val needsPull = nodeState.notesNeedsPull

    // The index is re-read only when notesSyncTrigger changes, not on every recomposition. The
    // list therefore shows what getIndex returned for the current trigger value.
    val notesIndex = remember(syncTrigger) {
        viewModel.notesManager.getIndex()
    }

    // These hold the editor state shared by the effects and the UI. Plain remember keeps them
    // across recompositions but not across a configuration change.
    var selectedNoteName by remember { mutableStateOf<String?>(null) }
    var newNoteName by remember { mutableStateOf("") }
    var currentText by remember { mutableStateOf("") }

    // Only the head of the conflict list is shown. The dialog always reflects whichever conflict
    // is first after the view model handles a resolve or a dismiss.
    val firstConflict = nodeState.notesConflicts.firstOrNull()
    if (firstConflict != null) {
        // The editable result is keyed on the note name. A conflict for a different note resets it
        // to that note's local text, while a new conflict for the same name keeps the user's
        // edits.
        var mergedText by remember(firstConflict.noteName) { mutableStateOf(firstConflict.localText) }
        
        // Each timestamp is formatted once per conflict as month/day and hour:minute, with no
        // year. It uses the device's default locale and time zone.
        val localDateStr = remember(firstConflict) {
            SimpleDateFormat("MM/dd HH:mm", Locale.getDefault()).format(Date(firstConflict.localMs))
        }
        val remoteDateStr = remember(firstConflict) {
            SimpleDateFormat("MM/dd HH:mm", Locale.getDefault()).format(Date(firstConflict.remoteMs))
        }

        // Tapping outside the dialog and pressing Cancel both call dismissNoteConflict. Only
        // Resolve sends the edited mergedText to resolveNoteConflict.
        AlertDialog(
            onDismissRequest = { viewModel.dismissNoteConflict(firstConflict.noteName) },
            title = { 
                Text("Resolve conflict") 
            },
            text = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 400.dp)
                ) {
                    Text(firstConflict.noteName, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Both buttons are labelled only by their timestamps. The first copies the
                        // local text and the secondary-coloured one copies the remote text, and
                        // either one overwrites any manual edits in the field below.
                        Button(
                            onClick = { mergedText = firstConflict.localText },
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(4.dp)
                        ) {
                            Text(localDateStr)
                        }
                        Spacer(Modifier.width(8.dp))
                        Button(
                            onClick = { mergedText = firstConflict.remoteText },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary),
                            contentPadding = PaddingValues(4.dp)
                        ) {
                            Text(remoteDateStr)
                        }
                    }
                    
                    Spacer(Modifier.height(12.dp))
                    Text("Final Result:", style = MaterialTheme.typography.labelMedium)
                    
                    // weight(1f) lets the field take whatever height is left inside the column,
                    // which is capped at 400dp.
                    OutlinedTextField(
                        value = mergedText,
                        onValueChange = { mergedText = it },
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        textStyle = TextStyle(
                            fontFamily = FontFamily.Monospace,
                            fontSize = MaterialTheme.typography.bodySmall.fontSize
                        )
                    )
                }
            },
            confirmButton = {
                Button(onClick = {
                    viewModel.resolveNoteConflict(firstConflict.noteName, mergedText, true)
                }) {
                    Text("Resolve")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    viewModel.dismissNoteConflict(firstConflict.noteName)
                }) {
                    Text("Cancel")
                }
            }
        )
    }

    // Keyed on mode. LIST clears all editor state. NEW invents a name only when none exists; for
    // example, 1700000000123 ms becomes 1700000000 s and the name "New_Note_1700000000.md". EDIT
    // changes nothing here, so the row click must set the note and its text before switching
    // modes.
    LaunchedEffect(mode) {
        if (mode == "LIST") {
            selectedNoteName = null
            newNoteName = ""
            currentText = ""
        } else if (mode == "NEW") {
            if (newNoteName.isEmpty()) {
                val timestampSec = System.currentTimeMillis() / 1000
                newNoteName = "New_Note_$timestampSec.md"
                currentText = ""
            }
        }
    }

    // Wraps the builder's output as {"cmd":…,"data":…}, inserting it raw, so the builder must
    // return a valid JSON object. The builder receives resourceId when sending directly to peerId,
    // or each target id supplied by broadcastP2pMessage("Notes"). The lambda is rebuilt only when
    // peerId, resourceId or viewModel change.
    val broadcastNotesCmd = remember(peerId, resourceId, viewModel) {
        { cmdName: String, dataBuilder: (String) -> String ->
            if (peerId != null) {
                NativeNode.sendP2pMessage(peerId, """{"cmd":"$cmdName","data":${dataBuilder(resourceId)}}""")
            } else {
                viewModel.broadcastP2pMessage("Notes") { tId ->
                    """{"cmd":"$cmdName","data":${dataBuilder(tId)}}"""
                }
            }
        }
    }

    // Runs on first composition and again whenever the refresh counter or the peer count changes.
    // A new key change cancels a pending delay, so a burst of changes within 500 ms sends a single
    // state request.
    LaunchedEffect(triggerRefresh, nodeState.activePeers.size) {
        delay(500)
        broadcastNotesCmd("NotesStateRequest") { tId -> """{"resource_id":"$tId"}""" }
    }

    LaunchedEffect(needsPull) {
        if (needsPull.isNotEmpty()) {
            // A snapshot is taken so that popNotesPullQueue receives exactly the names that were
            // requested, even if the queue changes meanwhile.
            val pullsToExecute = needsPull.toList()
            for (noteName in pullsToExecute) {
                broadcastNotesCmd("NoteContentRequest") { tId -> """{"resource_id":"$tId", "note_name":"${jsonEscape(noteName)}"}""" }
            }
            viewModel.popNotesPullQueue(pullsToExecute)
        }
    }


    // Mode, the names and the text are read as they stood when the counter changed. If the chosen
    // name is null or empty, nothing is saved and the editor stays open.
    LaunchedEffect(triggerSave) {
        if (triggerSave > 0) {
            val nameToSave = if (mode == "NEW") newNoteName else selectedNoteName
            if (!nameToSave.isNullOrEmpty()) {
                val now = System.currentTimeMillis()
                // The same timestamp is stored locally and sent as last_modified_ms, so this
                // device and its peers record an identical modification time.
                viewModel.notesManager.saveNote(nameToSave, currentText, now)
                
                // Quotes, backslashes and control characters are escaped, so a"b\ becomes a\"b\\.
                val escapedText = jsonEscape(currentText)
                broadcastNotesCmd("NoteBroadcast") { tId ->
                    """{"resource_id":"$tId", "note_name":"${jsonEscape(nameToSave)}", "text":"$escapedText", "last_modified_ms":$now}"""
                }
                viewModel.popNotesPullQueue(emptyList())
                // Switching to LIST triggers the mode effect, which clears the editor state after
                // the save.
                onModeChange("LIST")
            }
        }
    }

    LaunchedEffect(triggerDelete) {
        if (triggerDelete > 0) {
            // A delete press is ignored in NEW or LIST mode, or when no note is selected.
            if (mode == "EDIT" && selectedNoteName != null) {
                viewModel.notesManager.deleteNote(selectedNoteName!!)
                broadcastNotesCmd("DeleteNoteRequest") { tId -> """{"resource_id":"$tId", "note_name":"${jsonEscape(selectedNoteName!!)}"}""" }
                onModeChange("LIST")
            }
        }
    }

    if (mode == "LIST") {
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (notesIndex.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No local notes found. Click Refresh to pull from the mesh.", color = Color.Gray, style = MaterialTheme.typography.bodyLarge)
                }
            } else {
                // Notes are sorted newest first by lastModifiedMs.
                val sortedNotes = notesIndex.entries.sortedByDescending { it.value.lastModifiedMs }
                val dateFormat = SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault())
                
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Rows are keyed by note name, which is unique as a map key, so each row keeps
                    // its identity when the order changes.
                    items(sortedNotes.size, key = { sortedNotes[it].key }) { index ->
                        val entry = sortedNotes[index]
                        val noteName = entry.key
                        val noteInfo = entry.value
                        
                        // A row click loads the note text before switching to EDIT, because the
                        // mode effect does not load anything. Delete removes the note locally and
                        // notifies peers without changing mode. The rows themselves come from
                        // notesIndex, which is re-read only when syncTrigger changes.
                        ResourceItemRow(
                            sectionTitle = noteName,
                            lastModifiedText = "Last modified: ${dateFormat.format(Date(noteInfo.lastModifiedMs))}",
                            onClick = {
                                selectedNoteName = noteName
                                currentText = viewModel.notesManager.readNote(noteName)
                                onModeChange("EDIT")
                            },
                            onDelete = {
                                viewModel.notesManager.deleteNote(noteName)
                                broadcastNotesCmd("DeleteNoteRequest") { tId -> """{"resource_id":"$tId", "note_name":"${jsonEscape(noteName)}"}""" }
                            }
                        )
                    }
                }
            }
        }
    } else {
        // imePadding keeps the text fields above the on-screen keyboard.
        Column(
            modifier = modifier
                .fillMaxSize()
                .imePadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The file name can be edited only in NEW mode. In EDIT mode selectedNoteName is shown
            // read-only, so an existing note cannot be renamed from this screen.
            if (mode == "NEW") {
                OutlinedTextField(
                    value = newNoteName,
                    onValueChange = { newNoteName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("File name") },
                    singleLine = true
                )
                Spacer(modifier = Modifier.height(12.dp))
            } else {
                Text("Editing: ${selectedNoteName ?: ""}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                Spacer(modifier = Modifier.height(8.dp))
            }
            // weight(1f) makes the note body fill the remaining height below the name field or the
            // header.
            OutlinedTextField(
                value = currentText,
                onValueChange = { currentText = it },
                modifier = Modifier.fillMaxWidth().weight(1f),
                textStyle = TextStyle(fontFamily = FontFamily.Monospace),
                placeholder = { Text("Start typing...") }
            )
        }
    }
}
