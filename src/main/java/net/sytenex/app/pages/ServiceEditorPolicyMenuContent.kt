/*
 * Renders one menu item per policy name; a click writes that item's position into the caller-owned
 * defaultPolicy state and collapses the menu through policyExpanded.
 */
package net.sytenex.app.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// ===== Policy Dropdown =====
internal class ServiceEditorPolicyMenuContent(
	private val policies: List<String>,
	private val defaultPolicy: MutableState<Int>,
	private val policyExpanded: MutableState<Boolean>,
) {
	@Composable
	operator fun ColumnScope.invoke() {
		// One item per policy; selecting it stores its index and closes the menu
		for (entry in policies.withIndex()) {
			DropdownMenuItem(
				text = { Text(text = entry.value) },
				onClick = remember(entry.index) {
					// Keyed on the index, so each position keeps its click handler across
					// recompositions; the third item, for example, always stores 2.
					return@remember fun() {
						defaultPolicy.value = entry.index
						policyExpanded.value = false
					}
				},
			)
		}
	}
}
