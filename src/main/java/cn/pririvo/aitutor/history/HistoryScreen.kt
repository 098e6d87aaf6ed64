/*
 * Shows a workspace's conversation history. Subject and knowledge names load off the main thread,
 * then ConversationList supplies either subject groups or search matches, and a subject filter
 * chosen from a dropdown narrows what is drawn. Tapping a row opens its task, and each row's menu
 * re-files the task through runHistoryFix, which may fill profileChoice to show a specialist
 * picker. A shared revision counter drives reloads, and loadedFor records which revision and query
 * the lists belong to. The helpers at the end format status and relative time and apply the
 * subject filter.
 */
package cn.pririvo.aitutor.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.history.ConversationList
import cn.pririvo.aitutor.core.history.ConversationSummary
import cn.pririvo.aitutor.core.history.SubjectGroup
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.core.tutoring.TaskMetadataWriter
import cn.pririvo.aitutor.core.tutoring.TaskTitles
import cn.pririvo.aitutor.core.tutoring.taskMetadataOf
import cn.pririvo.aitutor.navigation.ScreenChrome
import cn.pririvo.aitutor.skill.api.Stage
import cn.pririvo.aitutor.skill.packages.SpecialistProfile
import cn.pririvo.aitutor.ui.ReadOnlyPill
import cn.pririvo.aitutor.ui.UiIcons
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Stands in for a null subject id inside test tags and item keys.
 */
private const val UNCLASSIFIED_TAG = "unclassified"

/**
 * Nulls become the unclassified marker and ids are joined with dashes, so [math, null] gives
 * history-group-math-unclassified. The same string is the header's LazyColumn key and its test
 * tag, so it must differ between groups.
 */
fun historyGroupTag(subjectIds: List<String?>): String =
    "history-group-" + subjectIds.joinToString("-") { it ?: UNCLASSIFIED_TAG }

/** Re-files a task under a corrected subject, keeping its stored stage and grade when known. */
fun saveSubjectCorrection(
    records: StudyRepository,
    workspaceId: String,
    taskId: String,
    subjectId: String,
    title: String,
    fallbackStage: Stage,
    fallbackGrade: Int,
): RecordRef {
    // Metadata may be missing, and stage and grade then fall back separately to the caller's
    // values.
    val metadata = taskMetadataOf(taskId, records, workspaceId)
    return TaskMetadataWriter.save(
        records,
        workspaceId,
        taskId,
        subjectId,
        TaskTitles.sanitize(title, title),
        metadata?.stage ?: fallbackStage,
        metadata?.grade ?: fallbackGrade,
        true,
    )
}

@Composable
fun HistoryScreen(
    graph: AppGraph,
    workspaceId: String,
    onOpen: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Looked up once per graph instead of on every recomposition.
    val copy = remember(graph) { graph.uiCopy }
    // Query, revision and filter use rememberSaveable keyed on workspaceId, so they survive
    // configuration changes but reset when the workspace changes.
    var query by rememberSaveable(workspaceId) { mutableStateOf("") }
    // Kept as a State object as well as a delegate, because runHistoryFix receives and updates the
    // state itself.
    val revisionState = rememberSaveable(workspaceId) { mutableStateOf(0) }
    var revision by revisionState
    var filterTag by rememberSaveable(workspaceId) { mutableStateOf<String?>(null) }
    // Shared with runFixChoice and runHistoryFix so they can post a status line. It is not keyed,
    // so it outlives a workspace switch.
    val messageState = remember { mutableStateOf<String?>(null) }
    val message by messageState
    // These are plain remember keyed on workspaceId, so they are not saved across configuration
    // changes and the effects below refill them.
    val names = remember(workspaceId) { mutableStateOf<HistoryNames?>(null) }
    val groups = remember(workspaceId) { mutableStateOf(emptyList<SubjectGroup>()) }
    val matches = remember(workspaceId) { mutableStateOf(emptyList<ConversationSummary>()) }
    // The revision and query pair of the last finished load. It stays null until the first load
    // completes.
    val loadedFor = remember(workspaceId) { mutableStateOf<Pair<Int, String>?>(null) }
    // The subject id and the profiles to choose from. A non-null value shows the picker dialog.
    val profileChoice = remember { mutableStateOf<Pair<String, List<SpecialistProfile>>?>(null) }
    val scope = rememberCoroutineScope()

    // Falls back to the unclassified label when the id is null, names are not loaded yet, or the
    // id is unknown.
    fun subjectLabel(id: String?): String =
        id?.let { names.value?.subjects?.get(it) } ?: copy.get("history.unclassified")

    // The lambda reads names.value on each lookup, so knowledge names that arrive after the list
    // is built are still used.
    val list = remember(workspaceId) {
        ConversationList(graph.records) { names.value?.knowledge?.get(it) }
    }
    // Names load once per workspace on the IO dispatcher.
    LaunchedEffect(workspaceId) {
        names.value = withContext(Dispatchers.IO) { loadHistoryNames(graph, workspaceId) }
    }
    // Reruns whenever the revision, the query or the loaded names change, so groups are relabelled
    // once names arrive.
    LaunchedEffect(workspaceId, revision, query, names.value) {
        withContext(Dispatchers.IO) {
            groups.value = list.grouped(workspaceId, ::subjectLabel)
            // A blank query skips the search and yields no matches.
            matches.value = if (query.isBlank()) emptyList() else list.search(workspaceId, query)
        }
        // This is set only after both lists are assigned. If a key change cancels the effect
        // first, loadedFor keeps the older pair.
        loadedFor.value = revision to query
    }
    // The clock is read only when revision or query change, so relative labels stay fixed while
    // the screen sits idle.
    val now = remember(revision, query) { OffsetDateTime.now() }
    // The confirm button is empty, so the dialog closes only by dismissal or by picking a profile.
    profileChoice.value?.let { (subject, profiles) ->
        AlertDialog(
            onDismissRequest = { profileChoice.value = null },
            confirmButton = {},
            title = { Text(copy.get("teacher.choose")) },
            text = {
                Column {
                    // Clearing profileChoice before launching closes the dialog at once, while the
                    // fix runs in the background.
                    profiles.forEach { profile ->
                        TextButton(onClick = {
                            profileChoice.value = null
                            scope.launch {
                                runFixChoice(graph, workspaceId, subject, profile, onOpen, copy, messageState)
                            }
                        }) { Text(profile.name) }
                    }
                }
            },
        )
    }
    // first() needs historyFilterOptions to return at least one option.
    val options = historyFilterOptions(groups.value)
    // A saved tag that no longer matches any option, for example after its subject's last task was
    // moved, falls back to the first option.
    val filter = options.firstOrNull { it.tag == filterTag } ?: options.first()
    val visibleGroups = filterGroups(groups.value, filter)
    val visibleMatches = filterMatches(matches.value, filter)
    // noHistory ignores the filter, while nothingVisible uses the filtered lists.
    val noHistory = query.isBlank() && groups.value.isEmpty()
    val nothingVisible = if (query.isBlank()) visibleGroups.isEmpty() else visibleMatches.isEmpty()
    // Empty and no-match notices only appear once the list matches the current revision and query.
    val loaded = loadedFor.value == (revision to query)
    // Without the loaded check, an empty notice would flash while stale lists from the previous
    // query or revision are still shown.
    val showEmpty = loaded && noHistory
    // Only the search branch renders this notice, so with a blank query a filter that hides every
    // group shows an empty list.
    val showNoMatch = loaded && !noHistory && nothingVisible
    // The subtitle counts conversations across all groups, regardless of the active filter.
    ScreenChrome(
        copy.get("history.title"),
        historySubtitle(copy, groups.value.sumOf { it.conversations.size }),
        { onBack() },
    ) {
        // This open flag controls the filter dropdown, which is separate from each row's subject
        // menu.
        var open by remember { mutableStateOf(false) }
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(
                onClick = { open = true },
                modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                    .testTag("history-filter"),
            ) { Icon(historyFilterIcon, copy.get("history.filter")) }
            DropdownMenu(
                expanded = open,
                onDismissRequest = { open = false },
                modifier = Modifier.testTag("history-filter-menu"),
            ) {
                // Each item uses its option tag as its test tag. The check mark follows the
                // resolved filter, so it marks the fallback option when the saved tag is stale.
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(historyFilterLabel(copy, option, ::subjectLabel)) },
                        onClick = { open = false; filterTag = option.tag },
                        modifier = Modifier.testTag(option.tag),
                        trailingIcon = if (option.tag == filter.tag) {
                            { Icon(UiIcons.check, contentDescription = null) }
                        } else {
                            null
                        },
                    )
                }
            }
        }
    }
    // The search field sits above the list and edits the query, which triggers the reload effect.
    Column(Modifier.fillMaxSize().testTag("history-screen")) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text(copy.get("history.search")) },
            leadingIcon = { Icon(UiIcons.search, contentDescription = null) },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 6.dp)
                .testTag("history-search"),
        )
        // Status text posted by the fix helpers appears between the search field and the list.
        message?.let { Text(it, modifier = Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall) }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
        ) {
            // Names are captured at tap time and passed to runHistoryFix. A successful save bumps
            // revision, which reloads the groups.
            fun subjectChoice(summary: ConversationSummary, subject: String) {
                // Captured before launching, so the fix uses the names shown at the moment of the
                // tap.
                val currentNames = names.value
                scope.launch {
                    runHistoryFix(copy, onOpen, currentNames, summary, graph, workspaceId, subject, profileChoice, messageState, revisionState)
                }
            }
            // A blank query shows subject groups with headers. Otherwise a flat list of matches is
            // shown, with each row naming its subject.
            if (query.isBlank()) {
                if (showEmpty) {
                    item { Text(copy.get("history.empty")) }
                }
                visibleGroups.forEach { group ->
                    item(key = "header-${historyGroupTag(group.subjectIds)}") { GroupHeader(group) }
                    // Task ids serve as keys, so they must be unique across all visible groups.
                    items(group.conversations, key = { it.taskId }) { summary ->
                        HistoryRow(
                            copy,
                            summary,
                            subjectLabel(summary.subjectId),
                            false,
                            now,
                            names.value,
                            onOpen,
                            ::subjectChoice,
                        )
                    }
                }
            } else {
                if (showNoMatch) {
                    item { Text(copy.get("history.noMatch")) }
                }
                // Match rows pass showSubject as true, because there are no group headers to name
                // the subject.
                items(visibleMatches, key = { it.taskId }) { summary ->
                    HistoryRow(
                        copy,
                        summary,
                        subjectLabel(summary.subjectId),
                        true,
                        now,
                        names.value,
                        onOpen,
                        ::subjectChoice,
                    )
                }
            }
        }
    }
}

@Composable
private fun GroupHeader(group: SubjectGroup) {
    // The tag comes from historyGroupTag, so tests can find a header by its subject ids.
    Text(
        group.label,
        modifier = Modifier.padding(top = 10.dp, bottom = 4.dp)
            .testTag(historyGroupTag(group.subjectIds)),
        style = MaterialTheme.typography.titleSmall,
    )
}

@Composable
private fun HistoryRow(
    copy: UiCopy,
    summary: ConversationSummary,
    subject: String,
    showSubject: Boolean,
    now: OffsetDateTime,
    names: HistoryNames?,
    onOpen: (String) -> Unit,
    onFix: (ConversationSummary, String) -> Unit,
) {
    // The whole card opens the task, while the fix button inside handles its own taps.
    Card(
        modifier = Modifier.fillMaxWidth()
            .clickable { onOpen(summary.taskId) }
            .testTag("history-item-${summary.taskId}"),
    ) {
        ListItem(
            headlineContent = {
                Text(
                    summary.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
            },
            supportingContent = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    ReadOnlyPill(
                        historyStatusLabel(copy, summary.status),
                        Modifier.testTag("history-status-${summary.taskId}"),
                    )
                    // Nothing is drawn when historyKnowledgeCount returns null.
                    historyKnowledgeCount(copy, summary.knowledgeCount)
                        ?.let { count ->
                            Text(
                                count,
                                modifier = Modifier.testTag("history-knowledge-${summary.taskId}"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    // Grouped rows leave the subject out, because their header already shows it.
                    if (showSubject) {
                        Text(
                            subject,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            },
            trailingContent = {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The time label is computed against the screen's frozen now value.
                    Text(
                        text = historyTimeLabel(copy, summary.createdAt, now),
                        modifier = Modifier.testTag("history-time-${summary.taskId}"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                    )
                    // The names passed in supply the menu's subject choices.
                    SubjectFixMenu(copy, summary, names, onFix)
                }
            },
        )
    }
}

@Composable
private fun SubjectFixMenu(
    copy: UiCopy,
    summary: ConversationSummary,
    names: HistoryNames?,
    onFix: (ConversationSummary, String) -> Unit,
) {
    // The open flag is saved per task id, so a menu reopens for the same row after a configuration
    // change.
    var open by rememberSaveable(summary.taskId) { mutableStateOf(false) }
    Box {
        IconButton(
            onClick = { open = true },
            modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                .testTag("history-subject-fix-${summary.taskId}"),
        ) { Icon(UiIcons.more, copy.get("history.fix.menu")) }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
        ) {
            // The menu has no items until names load. Every known subject is listed, including the
            // task's current one.
            names?.subjects?.forEach { (subjectId, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        open = false
                        onFix(summary, subjectId)
                    },
                    modifier = Modifier.testTag("history-subject-option-$subjectId"),
                )
            }
        }
    }
}

/** Maps a task status to its history label. */
fun historyStatusLabel(copy: UiCopy, status: String?): String = when (status) {
    "COMPLETE" -> copy.get("history.status.mastered")
    "PAUSED" -> copy.get("history.status.review")
    else -> copy.get("history.status.ongoing")
}

/**
 * Elapsed time is measured between the two instants; calendar days are compared
 * in the offset of [now]. Unparseable timestamps are shown as they are.
 */
fun historyTimeLabel(copy: UiCopy, createdAt: String, now: OffsetDateTime): String {
    // Text that is not an ISO-8601 timestamp with an offset is returned unchanged.
    val then = runCatching { OffsetDateTime.parse(createdAt) }.getOrNull() ?: return createdAt
    // A timestamp later than now gives a negative count and falls into the just-now branch.
    val elapsedMinutes = ChronoUnit.MINUTES.between(then, now)
    if (elapsedMinutes < 1) return copy.get("history.time.now")
    // For example, 45 elapsed minutes gives n = 45.
    if (elapsedMinutes < 60) {
        return copy.format("history.time.minutes", "n" to "$elapsedMinutes")
    }
    // Converting to now's offset makes the day comparison use the viewer's calendar, not the
    // offset that was stored.
    val display = then.atZoneSameInstant(now.offset)
    // Days count calendar boundaries, not 24-hour spans. At 23:30 and 00:40 the next day, 70
    // minutes have passed but days is 1, so the label reads yesterday.
    val days = ChronoUnit.DAYS.between(display.toLocalDate(), now.toLocalDate())
    return when {
        // Same calendar day: hours are whole and rounded down, so 150 minutes shows 2.
        days <= 0 -> copy.format("history.time.hours", "n" to "${elapsedMinutes / 60}")
        days == 1L -> copy.get("history.time.yesterday")
        // Two to six days show a count. Seven or more show month and day without a year.
        days < 7 -> copy.format("history.time.days", "n" to "$days")
        else -> copy.format(
            "history.time.date",
            "m" to "${display.monthValue}",
            "d" to "${display.dayOfMonth}",
        )
    }
}

internal fun filterGroups(
    groups: List<SubjectGroup>,
    filter: HistoryFilter,
): List<SubjectGroup> {
    // The all option returns the groups untouched.
    if (filter.all) return groups
    val groupId = filter.subjectId
    // A group may cover several subject ids. Only conversations whose own subject equals the
    // filter are kept, and groups left empty are dropped. For example, a [math, physics] group
    // filtered to math keeps only its math tasks under its original label.
    return groups.mapNotNull { group ->
        if (groupId !in group.subjectIds) {
            null
        } else {
            group.copy(
                conversations = group.conversations.filter { it.subjectId == groupId },
            ).takeIf { it.conversations.isNotEmpty() }
        }
    }
}

internal fun filterMatches(
    matches: List<ConversationSummary>,
    filter: HistoryFilter,
): List<ConversationSummary> {
    // Search matches use the same equality test on subjectId as filterGroups.
    if (filter.all) return matches
    return matches.filter { it.subjectId == filter.subjectId }
}
