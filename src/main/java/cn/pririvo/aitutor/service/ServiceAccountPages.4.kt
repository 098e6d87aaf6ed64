package cn.pririvo.aitutor.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.LocalUiCopy
import java.util.UUID

// Service account screen with the help dialog, the course context dialog
// and the ticket detail dialog.
@Composable
fun ServiceAccountPage(
    state: ServiceUiState,
    vm: ServiceViewModel,
    onManagement: () -> Unit,
    onPrivacy: () -> Unit,
    onLocal: () -> Unit,
    section: String,
) {
    val copy = LocalUiCopy.current
    // Plain remember, so both dialogs close when the activity is recreated.
    var showHelp by remember { mutableStateOf(false) }
    var showContext by remember { mutableStateOf(false) }
    var resetCode by rememberSaveable { mutableStateOf("") }
    var resetUsername by rememberSaveable { mutableStateOf("") }
    // Plain remember, unlike the saveable fields around it, makes a new id whenever the activity
    // is recreated, while the typed code and username are kept.
    val resetSessionId = remember { UUID.randomUUID().toString() }
    // Held at page level, so a draft survives recreation and the ticket dialog closing and
    // reopening.
    var reply by rememberSaveable { mutableStateOf("") }
    ServicePage {
        accountContent(
            section,
            state,
            vm,
            copy,
            showContext,
            { showContext = it },
            onManagement,
            resetCode,
            { resetCode = it },
            resetUsername,
            { resetUsername = it },
            resetSessionId,
            onPrivacy,
            onLocal,
            showHelp,
            { showHelp = it },
        )
    }
    if (showContext) CourseContextDialog(
        state,
        vm.api,
    ) { showContext = false }
    if (showHelp) AlertDialog(
        onDismissRequest = { showHelp = false },
        confirmButton = { TextButton(onClick = { showHelp = false }) { Text(copy.get("service.common.gotIt")) } },
        title = { Text(copy.get("service.account.helpTitle")) },
        text = { Text(copy.get("service.account.helpBody")) },
    )
    // Copied to a local so it smart-casts to non-null inside the dialog lambdas below.
    val ticket = state.ticketDetail
    // The view model owns visibility: the dialog stays up until closeTicket clears ticketDetail.
    if (ticket != null) AlertDialog(
        onDismissRequest = { vm.closeTicket() },
        confirmButton = {
            TextButton(
                onClick = { sendReply(vm, ticket, reply) },
                enabled = reply.isNotBlank() && !state.busy,
            ) { Text(copy.get("service.account.ticketSend")) }
        },
        dismissButton = { TextButton(onClick = { vm.closeTicket() }) { Text(copy.get("service.common.close")) } },
        title = { Text(ticket.subject) },
        text = {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The last message also gets a divider, which separates the thread from the reply
                // field.
                ticket.messages.forEach { message ->
                    Text(message)
                    HorizontalDivider()
                }
                LabeledField(reply, { reply = it }, copy.get("service.account.ticketReply"), minLines = 3)
            }
        },
    )
}
