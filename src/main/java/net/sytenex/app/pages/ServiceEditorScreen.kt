/*
 * Renders a create-or-edit form for one LocalResource in Jetpack Compose and hands the result back
 * through callbacks. It looks up the resource by id in nodeState.localResources. It seeds
 * remembered state from that resource's properties, or from defaultType when nothing matches. It
 * shows only the fields for the current resource type, and the save action builds a fresh
 * properties map for that type alone. The finished resource, copied or newly created, goes to
 * onSave, while delete passes only the id to onDelete. Because every field lives in remember, the
 * initial values are read on first composition only and later changes to nodeState do not reset
 * the form.
 */
package net.sytenex.app.pages

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import net.sytenex.app.viewmodel.LocalResource
import net.sytenex.app.viewmodel.NodeState

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun ServiceEditorScreen(
    existingResourceId: String?,
    defaultType: String,
    nodeState: NodeState,
    onDismiss: () -> Unit,
    onSave: (LocalResource) -> Unit,
    onDelete: (String) -> Unit = {}
) {
    // find yields null when existingResourceId is null or matches no resource, and that null is
    // what switches the whole screen into create mode.
    val existingResource = nodeState.localResources.find { it.id == existingResourceId }
    val isEdit = existingResource != null

    // A new resource is named after its type, so defaultType "SyncFolder" pre-fills the name
    // "SyncFolder".
    var resourceName by remember { mutableStateOf(existingResource?.name ?: defaultType) }
    var resourceType by remember { mutableStateOf(existingResource?.resource_type ?: defaultType) }
    // New resources start active; an edited one keeps its stored flag.
    var isActive by remember { mutableStateOf(existingResource?.is_active ?: true) }

    // Common fields
    var path by remember { mutableStateOf(existingResource?.properties?.get("path") ?: "") }
    // Ignore patterns stay one raw string; the field label asks for semicolon-separated entries,
    // but nothing here splits or checks them.
    var ignores by remember { mutableStateOf(existingResource?.properties?.get("ignores") ?: "") }

    // FTP/SFTP fields
    var host by remember { mutableStateOf(existingResource?.properties?.get("host") ?: "") }
    // Port is kept and saved as the raw text typed, never parsed, so an untouched field is stored
    // as an empty string.
    var port by remember { mutableStateOf(existingResource?.properties?.get("port") ?: "") }
    var user by remember { mutableStateOf(existingResource?.properties?.get("user") ?: "") }
    // The password is written into the properties map exactly as entered; the field below masks it
    // only on screen.
    var pass by remember { mutableStateOf(existingResource?.properties?.get("pass") ?: "") }
    var basePath by remember { mutableStateOf(existingResource?.properties?.get("base_path") ?: "") }
    // toBooleanStrictOrNull accepts only the exact strings "true" and "false", so a missing or
    // different value falls back to true, making read-only the default.
    var readOnly by remember { mutableStateOf(existingResource?.properties?.get("read_only")?.toBooleanStrictOrNull() ?: true) }

    // Sync Folder Specific
    var defaultPolicy by remember { mutableStateOf(existingResource?.properties?.get("default_policy")?.toIntOrNull() ?: 0) }
    // Editing starts confirmed so an existing SyncFolder can be saved at once, while a new
    // SyncFolder keeps the save button disabled until the box is ticked.
    var sourceConfirm by remember { mutableStateOf(isEdit) } // Default to true if editing

    // Controls only whether the policy dropdown is expanded.
    var showPolicyMenu by remember { mutableStateOf(false) }
    // List position is the stored default_policy number, for example 2 means "Remote Device is
    // Source", so the order must not change without migrating saved values.
    val policies = listOf(
        "Manual Mode",
        "This Device is Source",
        "Remote Device is Source",
        "Two-way Sync"
    )

    // Maps the picked primary-storage tree URI to a file system path, other URIs are kept as is
    val folderPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        uri?.let {
            // A cancelled picker returns null and leaves path untouched. For a primary-storage
            // tree such as "/tree/primary:Documents" the replace yields
            // "/storage/emulated/0/Documents"; any other volume keeps the full URI string.
            val rawPath = it.path ?: ""
            path = if (rawPath.contains("primary:")) {
                rawPath.replace("/tree/primary:", "/storage/emulated/0/")
            } else {
                it.toString()
            }
        }
    }

    // The top bar carries the back, delete and save actions, and the body holds the form.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (isEdit) "Edit $resourceType" else "Configure $resourceType") },
                navigationIcon = {
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") }
                },
                actions = {
                    if (isEdit && existingResource != null) {
                        // Only the id is reported; this screen does not dismiss itself after
                        // delete.
                        IconButton(onClick = { onDelete(existingResource.id) }) { Icon(Icons.Default.Delete, contentDescription = "Delete", tint = Color.Red) }
                    }
                    // A SyncFolder is saved only once its data-loss confirmation is ticked.
                    IconButton(enabled = resourceType != "SyncFolder" || sourceConfirm, onClick = {
                        val finalProps = mutableMapOf<String, String>()
                        if (resourceType == "SyncFolder") {
                            // The map is built from scratch and replaces the old properties on
                            // copy, so any stored key not written in this branch is dropped on
                            // save.
                            finalProps["path"] = path
                            finalProps["ignores"] = ignores
                            // The index is stored as text, for example policy 3 is saved as "3".
                            finalProps["default_policy"] = defaultPolicy.toString()
                            // Saving from this screen, once confirmed, marks a SyncFolder as configured.
                            finalProps["is_unconfigured"] = "false" // It's now configured
                        } else if (resourceType == "FTPStorage" || resourceType == "SFTPStorage") {
                            // FTP and SFTP share the same five fields, and the user's entries are
                            // saved without validation.
                            finalProps["host"] = host
                            finalProps["port"] = port
                            finalProps["user"] = user
                            finalProps["pass"] = pass
                            finalProps["base_path"] = basePath
                            finalProps["read_only"] = readOnly.toString()
                            // root_path copies the value just stored for base_path, so an empty
                            // root path field saves both keys as an empty string.
                            finalProps["root_path"] = finalProps["base_path"] ?: "/"
                        } else if (resourceType == "Filesystem") {
                            finalProps["path"] = path
                            // The Filesystem form has no read-only switch, so this saves the
                            // loaded value, or true for a new resource.
                            finalProps["read_only"] = readOnly.toString()
                        } else {
                            // Covers OSServices, ProcessManager and any other type; only the
                            // read-only flag is kept.
                            finalProps["read_only"] = readOnly.toString()
                        }

                        val updated = existingResource?.copy(
                            name = resourceName,
                            properties = finalProps,
                            is_active = isActive
                        ) ?: LocalResource(
                            id = java.util.UUID.randomUUID().toString(),
                            name = resourceName,
                            resource_type = resourceType,
                            properties = finalProps,
                            is_active = isActive
                        )
                        onSave(updated)
                    }) { Icon(Icons.Default.Check, contentDescription = "Save") }
                }
            )
        }
    ) { innerPadding ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

            // The Active switch sets is_active for every resource type.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text("Active", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Switch(checked = isActive, onCheckedChange = { isActive = it })
            }
            Spacer(Modifier.height(16.dp))
            // The type is shown disabled and has no change handler; on save, copy keeps the stored
            // resource_type.
            OutlinedTextField(value = resourceType, onValueChange = {}, enabled = false, readOnly = true, label = { Text("Resource Type") }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = resourceName, onValueChange = { resourceName = it }, label = { Text("Resource Name") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            Spacer(Modifier.height(16.dp))
            Divider()
            Spacer(Modifier.height(16.dp))

            // Fields hidden by the current type keep their state, but the save branch writes only
            // the keys that match this type.
            when (resourceType) {
                "SyncFolder", "Filesystem" -> {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        // The path can be typed by hand or filled by the picker callback above.
                        OutlinedTextField(value = path, onValueChange = { path = it }, label = { Text("Sync Path") }, modifier = Modifier.weight(1f), singleLine = true)
                        Spacer(Modifier.width(8.dp))
                        // Passing null opens the folder picker without a suggested starting
                        // location.
                        Button(onClick = { folderPickerLauncher.launch(null) }) { Text("Pick") }
                    }

                    // Only SyncFolder adds ignores, policy and confirmation; Filesystem stops at
                    // the path.
                    if (resourceType == "SyncFolder") {
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(value = ignores, onValueChange = { ignores = it }, label = { Text("Ignore Patterns (semicolon-separated)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)

                        Spacer(Modifier.height(8.dp))
                        Box(contentAlignment = Alignment.TopStart) {
                            OutlinedButton(onClick = { showPolicyMenu = true }, modifier = Modifier.fillMaxWidth()) {
                                // The label indexes the list directly with the stored policy
                                // number.
                                Text("Policy: ${policies[defaultPolicy]}")
                                Icon(Icons.Default.ArrowDropDown, contentDescription = null)
                            }
                            DropdownMenu(expanded = showPolicyMenu, onDismissRequest = { showPolicyMenu = false }) {
                                // Index 1, "This Device is Source", is disabled, so it cannot be
                                // newly chosen here, though a stored 1 is still shown and saved
                                // unchanged.
                                policies.forEachIndexed { index, policy ->
                                    DropdownMenuItem(
                                        text = { Text(policy) },
                                        onClick = {
                                            defaultPolicy = index
                                            showPolicyMenu = false
                                        },
                                        enabled = index != 1
                                    )
                                }
                            }
                        }

                        Spacer(Modifier.height(8.dp))
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // This checkbox is the only thing that enables the save button for a
                            // SyncFolder.
                            Checkbox(checked = sourceConfirm, onCheckedChange = { sourceConfirm = it })
                            Text("I confirm the folder is ready and accept data loss risks.", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                "FTPStorage", "SFTPStorage" -> {
                    OutlinedTextField(value = host, onValueChange = { host = it }, label = { Text("Host / IP") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                    Spacer(Modifier.height(8.dp))
                    // The default port appears only in the label, 21 for FTPStorage and 22 for
                    // SFTPStorage; it is never filled into the saved value.
                    OutlinedTextField(value = port, onValueChange = { port = it }, label = { Text("Port (Default: ${if(resourceType == "FTPStorage"){
                        "21"
                    }else{"22"}})") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(value = user, onValueChange = { user = it }, label = { Text("Username") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                    Spacer(Modifier.height(8.dp))
                    // PasswordVisualTransformation only hides the characters on screen; the state
                    // still holds plain text.
                    OutlinedTextField(value = pass, onValueChange = { pass = it }, label = { Text("Password") }, modifier = Modifier.fillMaxWidth(), visualTransformation = PasswordVisualTransformation(), singleLine = true)
                    Spacer(Modifier.height(8.dp))
                    // This one value is saved under both base_path and root_path.
                    OutlinedTextField(value = basePath, onValueChange = { basePath = it }, label = { Text("Root Path (e.g. /public_html)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                }
                "OSServices", "ProcessManager" -> {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("Allow Modifications (Kill / Manage)", modifier = Modifier.weight(1f))
                        // The switch shows the opposite of readOnly: turning it on saves read_only
                        // as "false".
                        Switch(checked = !readOnly, onCheckedChange = { readOnly = !it })
                    }
                }
                else -> {
                    // Types with no form of their own still save a read_only flag through the
                    // final branch of the save handler.
                    Text("No additional configuration required for $resourceType.", color = Color.Gray)
                }
            }
        }
    }
}
