package cn.pririvo.aitutor.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.UiCopy

/**
 * Account screen. A signed-out user sees only the login options; a signed-in user sees the profile
 * card plus whatever the section string selects.
 */
@Composable
fun ServiceAccountPage(
    state: ServiceUiState,
    model: ServiceViewModel,
    copy: UiCopy,
    section: String,
    requestMediaPermission: () -> Unit,
    openNotificationSettings: () -> Unit,
) {
    var deviceImportOpen by rememberSaveable { mutableStateOf(false) }
    // Keyed on the profile id, so switching or signing out of a profile clears both values. Plain
    // remember means they are not restored after activity recreation, unlike the ticket drafts
    // below.
    var rootToken by remember(state.profile?.id) { mutableStateOf("") }
    var accountPassword by remember(state.profile?.id) { mutableStateOf("") }
    // rememberSaveable keeps a half-written ticket through configuration changes.
    var ticketTitle by rememberSaveable { mutableStateOf("") }
    var ticketDescription by rememberSaveable { mutableStateOf("") }
    var editProfileOpen by rememberSaveable { mutableStateOf(false) }
    var courseContextOpen by rememberSaveable { mutableStateOf(false) }
    // The merge dialog has no open flag of its own. It shows only while the section is "device"
    // and a profile exists, so its dismiss callback does not hide it.
    val deviceMergeOpen = section == "device"
    val profile = state.profile
    // Read once per composition; the ticket submit action uses this captured value.
    val anonymousDeviceKey = state.services?.device?.anonymousKey ?: ""
    Text(copy.get("service.account.title"), style = MaterialTheme.typography.headlineSmall)
    // Every login route goes through the model with a method name; the device route is the QR
    // option.
    if (profile == null) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(copy.get("service.account.login"), fontWeight = FontWeight.SemiBold)
                Button(
                    onClick = { model.startLogin("email") },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(copy.get("auth.continueEmail")) }
                OutlinedButton(
                    onClick = { model.startLogin("sms") },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(copy.get("auth.continueSms")) }
                OutlinedButton(
                    onClick = { model.startLogin("oauth") },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(copy.get("auth.continueOauth")) }
                Button(
                    onClick = { model.startLogin("device") },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(copy.get("auth.continueQr")) }
                Text(copy.get("auth.deviceFallback"), style = MaterialTheme.typography.bodySmall)
            }
        }
    } else {
        val entitlement = state.entitlement
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(profile.displayName, fontWeight = FontWeight.SemiBold)
                Text(
                    copy.format(
                        "service.account.entitlementValue",
                        mapOf(
                            "plan" to planLabel(copy, entitlement.planCode),
                            "status" to stateLabel(copy, entitlement.status),
                        ),
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedButton(
                    onClick = { editProfileOpen = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(copy.get("service.account.editProfile")) }
            }
        }
        // Only "profiles" adds cards here; every other section value adds nothing.
        when (section) {
            "profiles" -> {
                ServiceLearningGradeCard(state, model)
                OutlinedButton(
                    onClick = { courseContextOpen = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(copy.get("service.account.courseContext")) }
            }
        }
        if (section == "security") {
            val management = state.management
            // A null management state counts as not writable, the same as one whose valid()
            // returns false.
            val canWrite = management?.valid() == true
            ServiceCard(copy.get("service.account.verification")) {
                securityCardContent(copy, canWrite, openNotificationSettings, this)
            }
        }

        if (section == "help") {
            ServiceCard(copy.get("service.account.support")) {
                LabeledField(ticketTitle, { ticketTitle = it }, copy.get("service.account.ticketTitle"))
                LabeledField(ticketDescription, { ticketDescription = it }, copy.get("service.account.ticketDescription"), minLines = 3)
                // Both drafts are cleared as soon as the request is handed to the model, not when
                // it completes. The button stays disabled while either field is blank or the model
                // is busy.
                Button(
                    onClick = {
                        model.submitHelpTicket(
                            articleId = "manual",
                            anonymousDeviceKey = anonymousDeviceKey,
                            title = ticketTitle,
                            description = ticketDescription,
                        )
                        ticketTitle = ""
                        ticketDescription = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = ticketTitle.isNotBlank() && ticketDescription.isNotBlank() && !state.busy,
                ) { Text(copy.get("service.account.submitTicket")) }
                // Each ticket button opens its status by the ticket's own token, in the order the
                // state lists them.
                state.tickets.forEach { ticket ->
                    OutlinedButton(
                        onClick = { model.openTicketStatus(ticket.ticketToken) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("${ticket.subject} · ${stateLabel(copy, ticket.state)}") }
                }
            }
        }

        // This card appears in both the security and the help sections. Any other section leaves
        // it out.
        if (section == "security" || section == "help") {
        ServiceCard(copy.get("service.account.deviceAndPrivacy")) {
            deviceAndPrivacyCardContent(requestMediaPermission, openNotificationSettings, model, state, copy, deviceImportOpen, this)
        }
        }
    }
    // These dialogs sit outside the signed-in branch, so each one checks for a profile itself.
    // Signing out while a dialog flag is still set hides that dialog.
    if (editProfileOpen && profile != null) {
        EditProfileDialog(
            profile = profile,
            copy = copy,
            busy = state.busy,
            onDismiss = { editProfileOpen = false },
            onSave = { nickname, gradeBand, subjects, focus, note, clear ->
                model.updateGrowthContext(nickname, gradeBand, subjects, focus, note, localSetupCompleted = true, clear = clear)
                editProfileOpen = false
            },
        )
    }
    if (courseContextOpen && profile != null) {
        CourseContextDialog(
            profile = state.courseContext,
            copy = copy,
            busy = state.busy,
            onDismiss = { courseContextOpen = false },
            onSave = { book, chapter, goal, note, clear ->
                model.updateCourseContext(book, chapter, goal, note, clear)
                courseContextOpen = false
            },
        )
    }
    if (deviceMergeOpen && profile != null) {
        DeviceMergeDialog(
            rootToken = rootToken,
            accountPassword = accountPassword,
            copy = copy,
            busy = state.busy,
            onRootTokenChange = { rootToken = it },
            onPasswordChange = { accountPassword = it },
            status = state.deviceMergeStatus,
            token = state.deviceMergeToken,
            onDismiss = { deviceImportOpen = false; model.clearDeviceMergeState() },
            onStart = {
                model.startDeviceMerge(
                    rootService(state)?.baseUrl.orEmpty(),
                    rootToken,
                    accountPassword,
                )
            },
            onAccept = { model.acceptDeviceMerge(rootService(state)?.baseUrl.orEmpty(), it) },
            onCheckStatus = { model.checkDeviceMergeStatus(rootService(state)?.baseUrl.orEmpty()) },
        )
    }
}

@Composable
private fun LocalRuntimeBoundary(
    state: ServiceUiState,
    model: ServiceViewModel,
    copy: UiCopy,
) {
    ServiceCard(copy.get("service.local.title")) {
        LocalRuntimeBoundaryCardContent(state, model, copy, this)
    }
}

/**
 * Returns null when no services are loaded; the merge callbacks then pass an empty base URL.
 */
private fun rootService(state: ServiceUiState): ServiceInfo? =
    state.services?.rootService
