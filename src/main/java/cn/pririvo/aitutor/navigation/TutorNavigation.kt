package cn.pririvo.aitutor.navigation

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.BuildConfig
import cn.pririvo.aitutor.R
import cn.pririvo.aitutor.backup.BackupScreen
import cn.pririvo.aitutor.capture.CaptureEntry
import cn.pririvo.aitutor.capture.CaptureScreen
import cn.pririvo.aitutor.capture.ChatPhotoPicker
import cn.pririvo.aitutor.capture.SavedCaptureScreen
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.recognition.CapturePurpose
import cn.pririvo.aitutor.core.models.ModelRole
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.AssetRef
import cn.pririvo.aitutor.exam.ExamAnswerScreen
import cn.pririvo.aitutor.exam.ExamResultScreen
import cn.pririvo.aitutor.exports.LongImageViewer
import cn.pririvo.aitutor.help.HelpScreen
import cn.pririvo.aitutor.history.HistoryScreen
import cn.pririvo.aitutor.learning.LearningScreen
import cn.pririvo.aitutor.learning.LearningViewModel
import cn.pririvo.aitutor.models.ModelPickerSheet
import cn.pririvo.aitutor.models.ModelSettingsScreen
import cn.pririvo.aitutor.profile.GradeUpgradeNotice
import cn.pririvo.aitutor.profile.OnboardingScreen
import cn.pririvo.aitutor.review.DuePrompt
import cn.pririvo.aitutor.review.ReviewResultScreen
import cn.pririvo.aitutor.review.ReviewScreen
import cn.pririvo.aitutor.ui.TutorTheme
import cn.pririvo.aitutor.updates.SkillUpdatesScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A screen that a tab's page hands up and the shell shows in its place until it goes back. */
private sealed interface Route {
    data class Capture(val ref: RecordRef) : Route
    data class Saved(val ref: RecordRef) : Route
    data class Export(val asset: AssetRef) : Route
    data class Exam(val examId: String) : Route
    data class ExamResult(val examId: String) : Route
    data class ReviewResult(val taskId: String) : Route
    data class Photo(val entry: CaptureEntry) : Route
}

/**
 * The local app's shell: onboarding while no workspace is active, then the CHAT, REVIEW and MINE
 * tabs with their pages, the due-review toast and the grade-upgrade banner.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TutorNavigation(graph: AppGraph, startTab: ShellTab = ShellTab.CHAT) {
    val copy = graph.uiCopy
    TutorTheme(copy) {
        var attempt by remember { mutableIntStateOf(0) }
        var workspace by remember { mutableStateOf<String?>(null) }
        val start by rememberPageData(attempt) { graph.profiles.activeWorkspace() }
        when (val loaded = start) {
            PageData.Loading -> PageDataPlaceholder(loaded)
            PageData.Failed -> Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.startup_error))
                Button(onClick = { attempt++ }, Modifier.testTag("startup-retry"), content = retryButtonContent)
            }
            is PageData.Ready -> {
                val ws = workspace ?: loaded.value
                if (ws == null) {
                    OnboardingScreen(onSave = { context ->
                        withContext(Dispatchers.IO) { applyOnboardingProfile(null, graph, context, false) }
                        workspace = graph.profiles.activeWorkspace()
                    })
                } else {
                    Shell(graph, copy, ws, startTab) { workspace = graph.profiles.activeWorkspace() }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Shell(graph: AppGraph, copy: UiCopy, ws: String, startTab: ShellTab, onSwitched: () -> Unit) {
    val host = remember { ChromeHost() }
    val scope = rememberCoroutineScope()
    var tab by remember { mutableStateOf(startTab) }
    var page by remember { mutableStateOf<ShellPage?>(null) }
    var route by remember { mutableStateOf<Route?>(null) }
    var editingProfile by remember { mutableStateOf(false) }
    var picker by remember { mutableStateOf(false) }
    var modelProbing by remember { mutableStateOf(false) }
    var helpAnchor by remember { mutableStateOf<String?>(null) }
    val duePrompt = remember { mutableStateOf<DuePrompt?>(null) }
    val lastPrompt = remember { mutableStateOf<DuePrompt?>(null) }
    val upgradeNotice = remember { mutableStateOf<GradeUpgradeNotice?>(null) }
    val lastNotice = remember { mutableStateOf<GradeUpgradeNotice?>(null) }
    val learning = remember(ws) {
        ViewModelProvider(graph.learningViewModels, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = graph.learning(ws) as T
        })["chat-$ws", LearningViewModel::class.java]
    }
    val coordinator = remember(ws) { graph.teaching(ws) }
    LaunchedEffect(ws) {
        // A profile carried over without its stage is confirmed first.
        if (withContext(Dispatchers.IO) { graph.profiles.needsConfirmation(ws) }) editingProfile = true
        // Tasks a stopped process left unfinished are recovered when the chat starts.
        withContext(Dispatchers.IO) { runCatching { graph.taskRecovery.recover(ws) } }
        duePrompt.value = withContext(Dispatchers.IO) { runCatching { promptAndScheduleCheck(graph, ws) }.getOrNull() }
        syncLastPrompt(duePrompt, lastPrompt)
        upgradeNotice.value = graph.gradeUpgrades.lastNotice
        syncLastNotice(upgradeNotice, lastNotice)
    }
    val back: () -> Unit = {
        when {
            route != null -> route = null
            editingProfile -> editingProfile = false
            // The guide opened by the model settings' key help goes back to them.
            page == ShellPage.HELP && helpAnchor != null -> { helpAnchor = null; page = ShellPage.MODELS }
            else -> page = null
        }
    }
    BackHandler(enabled = route != null || editingProfile || page != null, onBack = back)
    val openExport: (AssetRef) -> Unit = { route = Route.Export(it) }
    val openCapture: (RecordRef) -> Unit = { route = Route.Capture(it) }
    val configureModel: () -> Unit = { picker = true }
    CompositionLocalProvider(LocalChromeHost provides host) {
        Scaffold(
            topBar = {
                val spec = host.spec
                TopAppBar(
                    title = { Text(chromeTitle(spec, copy.get(tab.key)).orEmpty(), Modifier.testTag(spec?.titleTag ?: "shell-title")) },
                    navigationIcon = {
                        chromeBack(spec)?.let { onBack ->
                            IconButton(onClick = onBack, Modifier.testTag("screen-back")) { Icon(cn.pririvo.aitutor.ui.UiIcons.back, null) }
                        }
                    },
                    actions = { spec?.actions?.invoke(this) },
                )
            },
            bottomBar = {
                if (route == null && page == null && !editingProfile) {
                    NavigationBar {
                        ShellTab.entries.forEach { item ->
                            NavigationBarItem(
                                selected = tab == item,
                                onClick = { tab = item },
                                icon = { Icon(item.icon, null) },
                                label = { Text(copy.get(item.key)) },
                                modifier = Modifier.testTag(item.tag),
                            )
                        }
                    }
                }
            },
        ) { padding ->
            Column(Modifier.fillMaxSize().padding(padding)) {
                lastNotice.value?.let { notice ->
                    // A failed undo keeps this notice and says so.
                    var undoFailed by remember(notice) { mutableStateOf(false) }
                    Card(Modifier.fillMaxWidth().padding(8.dp).testTag("shell-upgrade")) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(notice.message, style = MaterialTheme.typography.titleSmall)
                                Text(copy.get(if (undoFailed) "onboarding.error.save" else "shell.upgrade.subtitle"), style = MaterialTheme.typography.bodySmall)
                            }
                            TextButton(onClick = {
                                scope.launch {
                                    undoFailed = runCatching { withContext(Dispatchers.IO) { graph.gradeUpgrades.undo(ws, notice) } }.isFailure
                                    if (undoFailed) return@launch
                                    lastNotice.value = null
                                    graph.gradeUpgrades.lastNotice = null
                                }
                            }, Modifier.testTag("shell-upgrade-undo")) { Text(copy.get("shell.upgrade.undo")) }
                        }
                    }
                }
                lastPrompt.value?.let { prompt ->
                    Card(Modifier.fillMaxWidth().padding(8.dp).testTag("shell-due-toast")) {
                        Column(Modifier.padding(12.dp)) {
                            Text(prompt.title, style = MaterialTheme.typography.titleSmall)
                            if (prompt.names.isNotEmpty()) Text(prompt.names.joinToString("、"), style = MaterialTheme.typography.bodySmall)
                            Row {
                                TextButton(onClick = { lastPrompt.value = null; tab = ShellTab.REVIEW; page = null; route = null; editingProfile = false; helpAnchor = null }) { Text(copy.get("shell.dueToast.review")) }
                                TextButton(onClick = { lastPrompt.value = null }) { Text(copy.get("shell.dueToast.dismiss")) }
                            }
                        }
                    }
                }
                Box(Modifier.fillMaxSize()) {
                    val current = route
                    when {
                        current is Route.Capture -> CaptureScreen(graph, ws, CapturePurpose.ANSWER, initialTarget = current.ref, onSaved = { route = Route.Saved(it.first()) }, onBack = back)
                        current is Route.Saved -> SavedCaptureScreen(graph, current.ref, onBack = back, onNewQuestion = { route = null; tab = ShellTab.CHAT })
                        current is Route.Export -> LongImageViewer(ws, current.asset, graph.assets, copy, onBack = back)
                        current is Route.Exam -> ExamAnswerScreen(graph, ws, current.examId, onResult = { route = Route.ExamResult(it) }, onBack = back)
                        current is Route.ExamResult -> ExamResultScreen(graph, ws, current.examId, onOpenReview = { route = Route.ReviewResult(it) }, onBack = back)
                        current is Route.Photo -> ChatPhotoPicker(graph, ws, current.entry, onSelected = { pages ->
                            route = null
                            learning.attachPhotos(pages)
                        }, onCancel = back)
                        current is Route.ReviewResult -> ReviewResultScreen(graph, ws, current.taskId, coordinator, openCapture, openExport, configureModel, onBack = back)
                        editingProfile -> OnboardingScreen(
                            initial = remember(ws) { if (graph.profiles.needsConfirmation(ws)) null else graph.profiles.context(graph.profiles.profileRecord(ws)) },
                            onCancel = back,
                            onSave = { context ->
                                withContext(Dispatchers.IO) { applyOnboardingProfile(ws, graph, context, graph.profiles.needsConfirmation(ws)) }
                                editingProfile = false
                            },
                        )
                        page == ShellPage.HISTORY -> HistoryScreen(graph, ws, onOpen = { taskId ->
                            page = null
                            tab = ShellTab.CHAT
                            learning.continueTask(taskId)
                        }, onBack = back)
                        page == ShellPage.BACKUP -> BackupScreen(graph, ws, onBack = back, onRestored = onSwitched)
                        page == ShellPage.NOTIFY -> NotifyPage(graph, copy, ws, onBack = back)
                        page == ShellPage.UPDATES -> SkillUpdatesScreen(graph, onBack = back)
                        page == ShellPage.MODELS -> ModelSettingsScreen(
                            graph.models,
                            discover = { discoverModelCatalog(graph, it) },
                            probe = { config, role -> probeModel(graph, config, role) },
                            onBack = back,
                            onHelp = { anchor -> helpAnchor = anchor; page = ShellPage.HELP },
                            copy = copy,
                        )
                        page == ShellPage.HELP -> HelpScreen(helpAnchor, copy, onBack = back)
                        tab == ShellTab.CHAT -> LearningScreen(
                            learning,
                            onExport = openExport,
                            onConfigureModel = configureModel,
                            onHistory = { page = ShellPage.HISTORY },
                            onCapture = { _, entry -> route = Route.Photo(entry) },
                            onExam = { route = Route.Exam(it) },
                            modelProbing = modelProbing,
                            modelPicking = picker,
                        )
                        tab == ShellTab.REVIEW -> ReviewScreen(graph, ws, openCapture, openExport, coordinator, onExam = { route = Route.Exam(it) })
                        else -> MinePage(graph, copy, ws, onEditProfile = { editingProfile = true }, onPage = { page = it })
                    }
                }
            }
        }
        if (picker) {
            ModelPickerSheet(graph, copy, onConfigure = { tab = ShellTab.MINE; page = ShellPage.MODELS }, onProbing = { modelProbing = it }, onDismiss = { picker = false })
        }
    }
}

/** The Mine tab: stage and grade, data and AI rows, each opening its page. */
@Composable
private fun MinePage(graph: AppGraph, copy: UiCopy, ws: String, onEditProfile: () -> Unit, onPage: (ShellPage) -> Unit) {
    val values by rememberPageData(ws) {
        val configs = graph.models.all()
        MinePageValues(
            grade = graph.profiles.currentGrade(ws),
            reminderOn = graph.reminder.enabled(),
            solver = graph.models.selected(ModelRole.SOLVER),
            configs = configs,
            keyed = configs.filter { graph.models.hasSecret(it.id) }.map { it.id }.toSet(),
            skill = runCatching { graph.skills.active() }.getOrNull(),
        )
    }
    val loaded = values as? PageData.Ready ?: return PageDataPlaceholder(values)
    val pageValues = loaded.value
    val service = pageValues.solver ?: pageValues.configs.firstOrNull()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).testTag("mine-page")) {
        Text(copy.get("mine.group.scope"), style = MaterialTheme.typography.labelLarge)
        MineRow(copy, "mine-stage-grade", copy.get("mine.stageGrade.subtitle"), mineStageGradeValue(copy, pageValues.grade), onClick = onEditProfile)
        HorizontalDivider()
        Text(copy.get("mine.group.data"), style = MaterialTheme.typography.labelLarge)
        MineRow(copy, "mine-backup", null, null) { onPage(ShellPage.BACKUP) }
        MineRow(copy, "mine-review-reminder", copy.get("mine.reminder.subtitle"), mineReminderValue(copy, pageValues.reminderOn)) { onPage(ShellPage.NOTIFY) }
        HorizontalDivider()
        Text(copy.get("mine.group.ai"), style = MaterialTheme.typography.labelLarge)
        MineRow(
            copy, "mine-models",
            mineModelsSubtitle(copy, service, service?.id in pageValues.keyed),
            mineModelsValue(copy, pageValues.solver, pageValues.configs.isNotEmpty()),
        ) { onPage(ShellPage.MODELS) }
        MineRow(copy, "mine-updates", copy.get("mine.updates.subtitle"), mineUpdatesValue(copy, pageValues.skill)) { onPage(ShellPage.UPDATES) }
        MineRow(copy, "mine-help", copy.get("mine.help.subtitle"), null) { onPage(ShellPage.HELP) }
        Text(mineFootnote(copy, BuildConfig.VERSION_NAME), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 16.dp))
    }
}

/** The review reminder page: the switch, the notification permission, a test notice and the diagnostic. */
@Composable
private fun NotifyPage(graph: AppGraph, copy: UiCopy, ws: String, onBack: () -> Unit) {
    val reminder = graph.reminder
    val scope = rememberCoroutineScope()
    var enabled by remember { mutableStateOf(reminder.enabled()) }
    val revision = remember { mutableStateOf(0) }
    var diagnostic by remember { mutableStateOf("") }
    LaunchedEffect(enabled, revision.value) { diagnostic = withContext(Dispatchers.IO) { diagnosticFor(reminder, ws) } }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { revision.value++ }
    ScreenChrome(copy.get("notify.title"), onBack = onBack)
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ScreenTitle(copy.get("notify.title"), null)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(copy.get("notify.toggle"), Modifier.weight(1f))
            Switch(enabled, { on ->
                reminder.setEnabled(on)
                enabled = on
                if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }, Modifier.testTag("notify-toggle"))
        }
        Button(onClick = { scope.launch { runCatching { refreshReminderRevision(reminder, ws, revision) } } }, enabled = enabled, modifier = Modifier.testTag("notify-test")) {
            Text(copy.get("notify.test"))
        }
        Text(diagnostic, Modifier.testTag("notify-diagnostic"))
        Text(copy.get("notify.background.hint"), style = MaterialTheme.typography.bodySmall)
    }
}
