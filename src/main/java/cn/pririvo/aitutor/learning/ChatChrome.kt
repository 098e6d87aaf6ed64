/*
 * Builds the chat screen's top bar, its labels and its small controls. Every visible string is
 * looked up in UiCopy by key. The task title, subtitle and relative time label become a ChromeSpec
 * or plain strings. The composables draw the phase chip, a row of tappable quick suggestions, and
 * a mode chip whose dropdown only offers PROBLEM and CONCEPT.
 */
package cn.pririvo.aitutor.learning

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.tutoring.StudyIntent
import cn.pririvo.aitutor.core.tutoring.TaskTitles
import cn.pririvo.aitutor.navigation.ChromeSpec
import cn.pririvo.aitutor.profile.gradeDisplayName
import cn.pririvo.aitutor.skill.api.Stage
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit

const val PHASE_CHIP_TAG = "phase-chip"

/**
 * The model title and the question stem are both read from the same records and handed to
 * TaskTitles.sanitize, which settles which one ends up as the title.
 */
fun taskTitleOf(records: List<RecordEnvelope>): String =
    TaskTitles.sanitize(modelTitle(records), questionStem(records))

/**
 * Both branches put the grade and the time into the text. A null subject name switches to the
 * "nosubject" format rather than leaving the subject blank.
 */
fun chatSubtitle(copy: UiCopy, header: TaskHeader, subjectName: String?, time: String): String {
    if (subjectName != null) {
        return copy.format(
            "chat.subtitle.format",
            "subject" to subjectName,
            "grade" to gradeDisplayName(copy, header.stage, header.grade),
            "time" to time,
        )
    }
    return copy.format(
        "chat.subtitle.nosubject",
        "grade" to gradeDisplayName(copy, header.stage, header.grade),
        "time" to time,
    )
}

/** 没有任务头时使用通用标题，且不显示副标题。 */
fun chatSessionChrome(
    copy: UiCopy,
    header: TaskHeader?,
    subjectName: String?,
    time: String,
    onBack: (() -> Unit)? = null,
): ChromeSpec {
    val title = header?.title ?: copy.get("chat.title")
    // The subtitle only depends on whether a header exists. A header with a null subjectName still
    // gets a subtitle, built from the no-subject format.
    val subtitle = header?.let { chatSubtitle(copy, it, subjectName, time) }
    return ChromeSpec(title, subtitle, onBack)
}

/** 相对时间标签；无法解析的时间原样返回。 */
fun chatTimeLabel(copy: UiCopy, createdAt: String, now: OffsetDateTime): String {
    // A blank timestamp gives an empty label, while a non-blank one that fails to parse is
    // returned unchanged.
    if (createdAt.isBlank()) return ""
    val time = runCatching { OffsetDateTime.parse(createdAt) }.getOrNull() ?: return createdAt
    // Minutes are counted between instants, so a createdAt later than now gives a negative count,
    // which falls into the "now" case.
    val minutes = ChronoUnit.MINUTES.between(time, now)
    if (minutes < 1L) return copy.get("history.time.now")
    if (minutes < 60L) return copy.format("history.time.minutes", "n" to minutes.toString())
    // Days are counted between calendar dates in now's offset, not in 24-hour blocks. Created at
    // 22:00 yesterday with now at 01:00 gives 180 minutes and days = 1, so the label is
    // "yesterday".
    val local = time.atZoneSameInstant(now.offset)
    val days = ChronoUnit.DAYS.between(local.toLocalDate(), now.toLocalDate())
    return when {
        // Same calendar day and at least an hour old. Hours are truncated, so 08:00 to 15:30 is
        // 450 minutes and shows as 7.
        days <= 0L -> copy.format("history.time.hours", "n" to (minutes / 60).toString())
        days == 1L -> copy.get("history.time.yesterday")
        // This case covers 2 to 6 days back. Anything older shows month and day without a year.
        days < 7L -> copy.format("history.time.days", "n" to days.toString())
        else -> copy.format(
            "history.time.date",
            "m" to local.monthValue.toString(),
            "d" to local.dayOfMonth.toString(),
        )
    }
}

fun subjectDisplayName(graph: AppGraph, subjectId: String?, stage: Stage): String? {
    if (subjectId == null) return null
    // A subjectId with no entry gives null. Any exception thrown while loading the catalog for the
    // stage is also turned into null.
    return runCatching { graph.learningCatalog(stage).subjects.names[subjectId] }.getOrNull()
}

@Composable
fun PhaseChip(text: String) {
    Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.secondaryContainer) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp).testTag(PHASE_CHIP_TAG),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
        )
    }
}

/** 在顶栏的 Row 中显示阶段芯片。 */
@Composable
internal fun RowScope.PhaseChipInBar(text: String) {
    PhaseChip(text)
}

/**
 * Both suggestions use the Fill action. Their tags are used as test tags in QuickInputRow.
 */
internal val chatSuggestions = listOf(
    ChatSuggestion("suggest-confused", "chat.suggest.confused", ChatSuggestionAction.Fill),
    ChatSuggestion("suggest-another", "chat.suggest.another", ChatSuggestionAction.Fill),
)

/**
 * The last menu entry depends on the flag, so the menu always has three keys.
 */
fun chatMoreMenuKeys(canFollowUp: Boolean): List<String> = listOf(
    "chat.export.imageAction",
    "chat.export.preview",
    if (canFollowUp) "chat.action.followUp" else "chat.action.pause",
)

@Composable
internal fun QuickInputRow(
    copy: UiCopy,
    items: List<ChatSuggestion>,
    onClick: (ChatSuggestion) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (item in items) {
            // Each suggestion gets a minimum touch height of 48dp and passes the item itself to
            // onClick.
            Box(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .clickable(role = Role.Button) { onClick(item) }
                    .testTag(item.tag),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    copy.get(item.key),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

internal val modeChoices = listOf(StudyIntent.PROBLEM, StudyIntent.CONCEPT)

/** 只有可在芯片中切换的模式才有文案 key。 */
internal fun modeWordKey(intent: StudyIntent): String? = when (intent) {
    StudyIntent.PROBLEM -> "chat.mode.problem"
    StudyIntent.CONCEPT -> "chat.mode.concept"
    StudyIntent.ASSESS, StudyIntent.REVIEW, StudyIntent.EXAM -> null
}

const val MODE_CHIP_TAG = "mode-chip"

const val MODE_CHIP_OPTION_TAG = "mode-chip-option"

/**
 * The tag is built from the lowercased enum name, so CONCEPT gives "mode-chip-option-concept".
 */
internal fun modeChipOptionTag(intent: StudyIntent) = "mode-chip-option-${intent.name.lowercase()}"

@Composable
internal fun RowScope.IntentModeChip(
    copy: UiCopy,
    intent: StudyIntent,
    enabled: Boolean,
    onPick: (StudyIntent) -> Unit,
) {
    // The dropdown's open state is kept across recompositions and starts closed.
    var expanded by remember { mutableStateOf(false) }
    // Intents without a word key (ASSESS, REVIEW, EXAM) make the chip draw nothing. The menu and
    // its state stay unused.
    modeWordKey(intent)?.let { modeKey ->
        Box(contentAlignment = Alignment.TopStart) {
            TextButton(
                onClick = { expanded = true },
                enabled = enabled,
                modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp).testTag(MODE_CHIP_TAG),
            ) { Text(copy.get(modeKey), style = MaterialTheme.typography.labelMedium) }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                modeChoices.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(copy.get(requireNotNull(modeWordKey(option)))) },
                        onClick = { expanded = false; onPick(option) },
                        modifier = Modifier.testTag(modeChipOptionTag(option)),
                    )
                }
            }
        }
    }
}

/** 缺少模型时提示文案的 key。 */
internal val MODEL_REQUIRED_KEY = "model.required"

/**
 * The minimum height is the single-line floor plus one extra line. For example, 40dp plus 20dp
 * gives 60dp.
 */
fun composerFieldMinHeight(singleLineFloor: Dp, oneLine: Dp): Dp = singleLineFloor + oneLine
