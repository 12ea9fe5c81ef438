package net.sytenex.app.pages.resources

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import net.sytenex.app.core.SyncAction
import net.sytenex.app.core.SyncDiffItem

/** The card of one difference: [SyncFolderItemContent] inside a card. */
@Composable
fun DiffItemRow(item: SyncDiffItem, diffItems: MutableState<List<SyncDiffItem>>) {
    Card(Modifier.fillMaxWidth()) {
        with(SyncFolderItemContent(item, diffItems)) { Content() }
    }
}

@Composable
fun OutlinedButtonLabel(item: SyncDiffItem) {
    Text(item.action.name)
}

/** One entry per action; choosing one replaces the item in the list with that action. */
@Composable
fun ColumnScope.SyncFolderItemMenu(item: SyncDiffItem, diffItems: MutableState<List<SyncDiffItem>>, setExpanded: (Boolean) -> Unit) {
    for (action in SyncAction.entries) {
        DropdownMenuItem(text = { Text(action.name) }, onClick = {
            diffItems.value = diffItems.value.map { if (it === item) it.copy(action = action) else it }
            setExpanded(false)
        })
    }
}
