package cn.pririvo.aitutor.service

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import cn.pririvo.aitutor.copy.UiCopy

// This file is an excerpt of the top-level functions of ServiceAccountPagesKt. It holds the
// verification status content, the action buttons of the service card, and the helpers that
// submit, open and reply to service tickets. The members below are declared elsewhere in the file:
//   fun ticketSubject(state: MutableState<String>): String
//   fun ticketBody(state: MutableState<String>): String
//   fun replyText(state: MutableState<String>): String
//   fun setReplyText(state: MutableState<String>, s: String)
//   fun setShowServiceHelp(state: MutableState<Boolean>, z: Boolean)
@Composable
private fun ServiceCardVerifyContent(
    copy: UiCopy,
    verified: Boolean,
    onVerify: () -> Unit
) {
    Text(if (verified) copy.get("service.account.verified") else copy.get("service.verification.description"))
    // The verification button appears only while unverified. Once verified, only the status text
    // remains.
    if (!verified) OutlinedButton(onClick = onVerify, modifier = Modifier.fillMaxWidth()) { Text(copy.get("service.account.verification")) }
}

private fun submitTicket(
    model: ServiceViewModel,
    classLevel: String,
    subject: MutableState<String>,
    body: MutableState<String>
) {
    // Unlike the reply, the subject and body fields are left as they are after submitting.
    model.createTicket(ticketSubject(subject), ticketBody(body), classLevel)
}

@Composable
private fun ServiceCardActions(
    onPrivacyActions: () -> Unit,
    onLocalHistory: () -> Unit,
    model: ServiceViewModel,
    state: ServiceUiState,
    copy: UiCopy,
    showServiceHelp: MutableState<Boolean>
) {
    TextButton(onClick = { onPrivacyActions() }, modifier = Modifier.fillMaxWidth()) { Text(copy.get("service.account.privacyActions")) }
    TextButton(onClick = onLocalHistory, modifier = Modifier.fillMaxWidth()) { Text(copy.get("service.account.localHistory")) }
    // This button only ever sets the flag to true.
    TextButton(onClick = { setShowServiceHelp(showServiceHelp, true) }, modifier = Modifier.fillMaxWidth()) { Text(copy.get("service.account.serviceHelp")) }
    // Only sign-out is disabled while state.busy is set; the other actions stay usable.
    OutlinedButton(onClick = model::signOut, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) { Text(copy.get("service.account.signOut")) }
}

private fun openServiceTicket(
    model: ServiceViewModel,
    ticket: ServiceTicket
) {
    model.openTicket(ticket.id)
}

private fun replyToTicket(
    model: ServiceViewModel,
    ticket: ServiceTicket,
    reply: MutableState<String>
) {
    model.replyTicket(ticket.id, replyText(reply))
    // The reply text is read into the call above before this line clears the field; swapping the
    // two would send an empty reply. Clearing happens right after the call, whatever its outcome.
    setReplyText(reply, "")
}
