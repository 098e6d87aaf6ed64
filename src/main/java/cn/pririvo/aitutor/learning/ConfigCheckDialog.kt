/*
 * Shows an alert while the learning state reports that a configuration check is needed, and hides
 * it for the current task id once the user dismisses it or chooses to configure.
 */
package cn.pririvo.aitutor.learning

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import cn.pririvo.aitutor.copy.UiCopy

@Composable
fun ConfigCheckDialog(
    model: LearningViewModel,
    copy: UiCopy,
    onConfigure: (() -> Unit)?,
) {
    val state by model.state.collectAsState()
    // Held only in remembered composition state, so a new task id makes the dialog appear again
    // because the comparison below stops matching.
    var dismissedTaskId by remember { mutableStateOf<String?>(null) }
    // For example, after the user dismisses the dialog on task "a", it stays hidden while taskId
    // is "a", then shows again when taskId becomes "b" and needsConfigCheck is still true.
    if (!state.needsConfigCheck || dismissedTaskId == state.taskId) return
    AlertDialog(
        modifier = Modifier.testTag("model-config-check-dialog"),
        onDismissRequest = { dismissedTaskId = state.taskId },
        title = { Text(copy.get("model.error.dialog.title")) },
        text = { Text(copy.get("model.error.dialog.body")) },
        confirmButton = {
            onConfigure?.let {
                // With a null onConfigure no confirm button is drawn; otherwise the dialog is
                // hidden for this task before the callback runs.
                TextButton(
                    modifier = Modifier.testTag("model-config-check-configure"),
                    onClick = {
                        dismissedTaskId = state.taskId
                        it()
                    },
                ) { Text(copy.get("model.picker.configure")) }
            }
        },
        dismissButton = {
            TextButton(
                modifier = Modifier.testTag("model-config-check-dismiss"),
                onClick = { dismissedTaskId = state.taskId },
            ) { Text(copy.get("model.error.dialog.dismiss")) }
        },
    )
}
