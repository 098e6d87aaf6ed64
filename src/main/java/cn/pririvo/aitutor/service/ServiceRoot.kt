package cn.pririvo.aitutor.service

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.pririvo.aitutor.R
import cn.pririvo.aitutor.copy.LocalUiCopy
import cn.pririvo.aitutor.copy.UiCopy
import java.io.File
import java.util.UUID

/**
 * The service app: the sign-in page without a session, the closed account in closed_readonly
 * scope, the restricted shell while a privacy request blocks study, else the main shell with the
 * learning, review, history and mine tabs.
 */
@Composable
fun ServiceRoot(service: ServiceGraph) {
    val vm = service.viewModel
    val copy = LocalUiCopy.current
    val uiState = vm.state.collectAsState()
    val state = uiState.value
    val indexState = rememberSaveable { mutableIntStateOf(0) }
    val pageState = rememberSaveable { mutableStateOf("") }
    var verification by remember { mutableStateOf(false) }
    var privacy by remember { mutableStateOf(false) }
    var legacy by remember { mutableStateOf(false) }
    // The session is renewed and the lists reloaded each time the app comes back to the front.
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME && vm.state.value.session != null) vm.refresh() }
        owner.lifecycle.addObserver(observer)
        ServiceRootDisposable(owner, observer)
    }
    // A call refused for want of management verification opens the verification dialog in place
    // of the error.
    LaunchedEffect(state.error) {
        if (state.error == copy["service.error.verificationRequired"]) {
            verification = true
            vm.clearError()
        }
    }
    val session = state.session
    Box(Modifier.fillMaxSize()) {
    when {
        legacy -> LegacyHistoryPage(service) { legacy = false }
        session == null -> ServiceSignInPage(state, vm) { legacy = true }
        session.scope == "closed_readonly" -> ClosedAccountPage(state, vm)
        state.privacy.any(PrivacyRequest::blocksStudy) -> Scaffold(
            topBar = { serviceRootContent(copy["service.shell.title"], pageState, indexState, copy, vm, uiState) },
        ) { padding ->
            Column(Modifier.padding(padding)) {
                Text(copy["service.shell.pendingPrivacy"], Modifier.padding(horizontal = 16.dp))
                OutlinedButton(onClick = { privacy = true }, modifier = Modifier.fillMaxWidth()) { Text(copy["service.shell.privacy"]) }
                Box(Modifier.weight(1f)) { ServiceMoneyPage(state, vm, { verification = true }) }
            }
        }
        else -> Scaffold(
            topBar = {
                val page = pageState.value
                serviceRootContent(if (page.isBlank()) copy["service.shell.title"] else mineTitle(copy, page), pageState, indexState, copy, vm, uiState)
            },
            bottomBar = {
                NavigationBar {
                    listOf(copy["service.shell.learning"], copy["shell.tab.review"], copy["service.shell.history"], copy["shell.tab.mine"]).forEachIndexed { index, label ->
                        NavigationBarItem(
                            selected = indexState.intValue == index,
                            onClick = {
                                if (index < 2) vm.showWorkspace(index == 1)
                                indexState.intValue = index
                                pageState.value = ""
                            },
                            icon = {},
                            label = { Text(label) },
                        )
                    }
                }
            },
        ) { padding ->
            Box(Modifier.padding(padding).fillMaxSize()) {
                val page = pageState.value
                when (indexState.intValue) {
                    0 -> ServiceLearningPage(state, vm) { vm.showWorkspace(true); indexState.intValue = 1 }
                    1 -> if (state.currentProfile?.hasLearningGrade != true) ServicePage { ServiceLearningGradeCard(state, vm) } else ServiceReviewPage(state, service)
                    2 -> ServiceHistoryPage(state, service, { legacy = true }) { indexState.intValue = 1 }
                    else -> when (page) {
                        "profiles", "security", "help" -> ServiceAccountPage(state, vm, { verification = true }, { privacy = true }, { legacy = true }, page)
                        "topup", "orders" -> ServiceMoneyPage(state, vm, { verification = true }, page) { pageState.value = "orders" }
                        "bills" -> ServicePage {
                            ServiceWalletCard(state.wallet)
                            ServiceBillList(state.bills)
                        }
                        else -> ServiceMinePage(state, vm, { pageState.value = it }) { pageState.value = "topup" }
                    }
                }
            }
        }
    }
    if (verification) ServiceVerificationDialog(state, vm) { verification = false }
    if (privacy) ServicePrivacyDialog(state, vm, { verification = true }) { privacy = false }
    state.error?.let { error ->
        AlertDialog(
            onDismissRequest = ServiceClearError(vm),
            confirmButton = { TextButton(onClick = ServiceClearError(vm)) { Text(copy["service.common.gotIt"]) } },
            text = { Text(error) },
        )
    }
    state.notice?.let { Text(it, Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp), color = MaterialTheme.colorScheme.primary) }
    }
}

/**
 * The shell's top bar: the title, a way back from a sub-page of the mine tab, refresh and the
 * finance and privacy entries.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun serviceRootContent(
    text: String,
    textState: MutableState<String>,
    indexState: MutableIntState,
    copy: UiCopy,
    vm: ServiceViewModel,
    uiState: State<ServiceUiState>,
) {
    TopAppBar(
        title = { Text(text) },
        navigationIcon = {
            if (textState.value.isNotBlank()) TextButton(onClick = { textState.value = "" }) { Text(copy["service.common.back"]) }
        },
        actions = {
            TextButton(onClick = { indexState.intValue = 3; textState.value = "orders" }) { Text(copy["service.shell.finance"]) }
            TextButton(onClick = ServiceRefresh(vm), enabled = !uiState.value.busy) { Text(copy["service.shell.refresh"]) }
        },
    )
}

/** Sign-in by SMS code; a device limit lists the signed-in devices to sign one out. */
@Composable
fun ServiceSignInPage(state: ServiceUiState, vm: ServiceViewModel, onLocal: () -> Unit) {
    val copy = LocalUiCopy.current
    var phone by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var notice by rememberSaveable { mutableStateOf(false) }
    ServicePage {
        Text(copy["service.login.title"], style = MaterialTheme.typography.headlineSmall)
        Text(copy["service.login.description"], style = MaterialTheme.typography.bodyMedium)
        LabeledField(phone, { phone = it }, copy["service.login.phone"])
        Text(copy["service.login.consent"], style = MaterialTheme.typography.bodySmall)
        Acknowledgement(notice, { notice = it }, stringResource(R.string.service_login_account_notice))
        OutlinedButton(
            onClick = { vm.sendLoginCode(phone, notice) },
            modifier = Modifier.fillMaxWidth(),
            enabled = phone.isNotBlank() && notice && !state.busy,
        ) { Text(copy["service.login.requestCode"]) }
        LabeledField(code, { code = it }, copy["service.login.code"], enabled = state.challengeId.isNotBlank())
        Button(
            onClick = { vm.login(code) },
            modifier = Modifier.fillMaxWidth(),
            enabled = state.challengeId.isNotBlank() && code.isNotBlank() && !state.busy,
        ) { Text(copy["service.login.signIn"]) }
        if (state.deviceChoices.isNotEmpty()) ServiceCard(copy["service.login.chooseDevice"]) {
            state.deviceChoices.forEach { device ->
                OutlinedButton(onClick = { vm.login(code, device.id) }, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) {
                    Text("${device.label} · ${copy["service.login.lastLogin"]} ${device.lastLogin}")
                }
            }
        }
        TextButton(onClick = onLocal, modifier = Modifier.fillMaxWidth()) { Text(copy["service.history.localHistoryLink"]) }
    }
}

/** The management verification: a code sent by SMS unlocks orders, refunds and privacy requests. */
@Composable
fun ServiceVerificationDialog(state: ServiceUiState, vm: ServiceViewModel, onClose: () -> Unit) {
    val copy = LocalUiCopy.current
    var code by remember { mutableStateOf("") }
    // The dialog closes once a valid management session is held.
    LaunchedEffect(state.management) { if (state.management?.valid() == true && code.isNotBlank()) onClose() }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            Button(onClick = { vm.verifyManagement(code) }, enabled = state.managementChallengeId.isNotBlank() && code.isNotBlank() && !state.busy) {
                Text(copy["service.verification.verify"])
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(copy["common.cancel"]) } },
        title = { Text(copy["service.account.verification"]) },
        text = {
            Column {
                Text(copy["service.verification.description"], style = MaterialTheme.typography.bodySmall)
                OutlinedButton(onClick = AccountVerificationSendCode(vm), modifier = Modifier.fillMaxWidth(), enabled = !state.busy) {
                    Text(copy["service.verification.requestCode"])
                }
                LabeledField(code, { code = it }, copy["service.verification.code"], enabled = state.managementChallengeId.isNotBlank())
            }
        },
    )
}

/**
 * The learning page: the question and attempt, the activity and teacher, a photo question, the
 * run's progress and the teacher's reply, recognition confirm and the question queue.
 */
@Composable
fun ServiceLearningPage(state: ServiceUiState, vm: ServiceViewModel, onOpenReview: () -> Unit) {
    val copy = LocalUiCopy.current
    var photo by rememberSaveable { mutableStateOf(false) }
    var revising by remember { mutableStateOf(false) }
    var changingTeacher by remember { mutableStateOf(false) }
    val idle = !state.busy && !state.learningRequestOpen
    if (photo) {
        ServicePhotoCapture(submitEnabled = idle, onSelected = { file -> photo = false; vm.recognizePhoto(file) }) { photo = false }
        return
    }
    val stage = state.currentProfile?.stage
    val teachers = state.teachers.filter { stage == null || it.stages.isEmpty() || stage in it.stages }
    ServicePage {
        if (StudyIntents.isReview(state.intent)) {
            Button(onClick = onOpenReview, modifier = Modifier.fillMaxWidth(), content = ServiceRootLabels.openButtonLabel)
            return@ServicePage
        }
        Choice(copy["service.learning.activity"], state.intent, StudyIntents.choices(copy), vm::chooseIntent)
        Choice(copy["service.learning.teacher"], state.teacherId, listOf("" to copy["service.learning.autoTeacher"]) + teachers.map { it.id to it.name }, vm::chooseTeacher)
        LabeledField(state.question, { vm.edit(question = it) }, copy["service.learning.question"], minLines = 3, enabled = idle)
        LabeledField(state.attempt, { vm.edit(attempt = it) }, copy["service.learning.attempt"], minLines = 2, enabled = idle)
        Acknowledgement(state.confirmed, LearningConfirmText(vm), copy["service.learning.confirmed"])
        Button(
            onClick = LearningSubmitQuestion(vm),
            modifier = Modifier.fillMaxWidth(),
            enabled = idle && state.confirmed && state.question.isNotBlank(),
        ) { Text(copy["service.learning.submit"]) }
        OutlinedButton(onClick = { photo = true }, modifier = Modifier.fillMaxWidth(), enabled = idle) { Text(copy["service.learning.photo"]) }
        if (state.pendingImagePath.isNotBlank() && state.run == null) ServiceCard(copy["service.learning.pendingPhoto"]) {
            Text(copy["service.learning.pendingPhotoDescription"], style = MaterialTheme.typography.bodySmall)
            OutlinedButton(onClick = { vm.recognizePhoto(File(state.pendingImagePath)) }, enabled = idle) { Text(copy["service.learning.retryPhoto"]) }
        }
        if (state.progress.isNotBlank()) ServiceEmpty(state.progress)
        if (state.pendingSubmission) OutlinedButton(onClick = LearningResumePending(vm), enabled = !state.busy) { Text(copy["service.learning.resume"]) }
        state.run?.takeIf { !it.terminal }?.let {
            Text(copy["service.learning.activeRun"], style = MaterialTheme.typography.bodySmall)
            OutlinedButton(onClick = LearningCancelRun(vm), enabled = !state.busy) { Text(copy["service.learning.cancelRun"]) }
        }
        if (state.result.isNotBlank() || state.resultContent.isNotBlank()) ServiceCard(copy["service.learning.teacherReply"]) {
            ServiceVerifiedContent(state.resultContent, state.result, vm.api)
            Text(copy["service.learning.aiNotice"], style = MaterialTheme.typography.labelSmall)
        }
        state.recognition?.let { recognition -> RecognitionCard(recognition, idle, vm) }
        if (state.queue.size > 1) ServiceCard(copy["service.learning.queue"]) {
            state.queue.forEachIndexed { index, item ->
                OutlinedButton(onClick = { vm.nextQuestion(index) }, modifier = Modifier.fillMaxWidth(), enabled = idle && index != state.queueIndex) {
                    Text(if (index == state.queueIndex) "${copy["service.learning.queueCurrent"]} · ${item.text.take(60)}" else item.text.take(60))
                }
            }
        }
        if (state.run?.terminal == true) {
            OutlinedButton(onClick = LearningNewQuestion(vm), modifier = Modifier.fillMaxWidth(), enabled = idle) { Text(copy["service.learning.newQuestion"]) }
            OutlinedButton(onClick = { revising = true }, modifier = Modifier.fillMaxWidth(), enabled = idle) { Text(copy["service.learning.editQuestion"]) }
            OutlinedButton(onClick = { changingTeacher = true }, modifier = Modifier.fillMaxWidth(), enabled = idle && state.taskRevision > 0) { Text(copy["service.learning.changeTeacher"]) }
        }
    }
    if (revising) {
        var text by remember { mutableStateOf(state.question) }
        val key = remember { UUID.randomUUID().toString() }
        AlertDialog(
            onDismissRequest = { revising = false },
            confirmButton = { Button(onClick = { vm.reviseQuestion(text, key) { revising = false } }, enabled = text.isNotBlank() && !state.busy) { Text(copy["service.learning.reviseConfirm"]) } },
            dismissButton = { TextButton(onClick = { revising = false }) { Text(copy["common.cancel"]) } },
            title = { Text(copy["service.learning.reviseTitle"]) },
            text = {
                Column {
                    Text(copy["service.learning.reviseDescription"], style = MaterialTheme.typography.bodySmall)
                    LabeledField(text, { text = it }, copy["service.learning.revisedQuestion"], minLines = 3)
                }
            },
        )
    }
    if (changingTeacher) {
        var teacher by remember { mutableStateOf("") }
        var reason by remember { mutableStateOf("") }
        val key = remember { UUID.randomUUID().toString() }
        AlertDialog(
            onDismissRequest = { changingTeacher = false },
            confirmButton = {
                Button(onClick = { vm.changeTeacher(teacher, reason, key); changingTeacher = false }, enabled = teacher.isNotBlank() && !state.busy) {
                    Text(copy["service.learning.changeTeacherConfirm"])
                }
            },
            dismissButton = { TextButton(onClick = { changingTeacher = false }) { Text(copy["common.cancel"]) } },
            title = { Text(copy["service.learning.changeTeacherTitle"]) },
            text = {
                Column {
                    Text(copy["service.learning.changeTeacherDescription"], style = MaterialTheme.typography.bodySmall)
                    Choice(copy["service.learning.newTeacher"], teacher, teachers.filter { it.id != state.teacherId }.map { it.id to it.name }) { teacher = it }
                    LabeledField(reason, { reason = it }, copy["service.learning.changeTeacherReason"])
                }
            },
        )
    }
}

/** The recognized text of a photo, to correct and confirm, optionally split into one question a line. */
@Composable
private fun RecognitionCard(recognition: Recognition, idle: Boolean, vm: ServiceViewModel) {
    val copy = LocalUiCopy.current
    var text by remember(recognition.id) { mutableStateOf(recognition.text) }
    var split by remember(recognition.id) { mutableStateOf(false) }
    ServiceCard(copy["service.learning.recognitionTitle"]) {
        Text(copy["service.learning.recognitionDescription"], style = MaterialTheme.typography.bodySmall)
        LabeledField(text, { text = it }, copy["service.learning.recognitionText"], minLines = 3)
        Acknowledgement(split, { split = it }, copy["service.learning.recognitionSplit"])
        Button(
            onClick = { vm.confirmRecognition(text, if (split) text.lines().filter(String::isNotBlank) else listOf(text)) },
            modifier = Modifier.fillMaxWidth(),
            enabled = idle && text.isNotBlank(),
        ) { Text(copy["service.learning.recognitionConfirm"]) }
    }
}
