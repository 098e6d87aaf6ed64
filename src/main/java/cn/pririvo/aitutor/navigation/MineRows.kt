/*
 * Maps each row tag on the mine screen to an icon and a copy key, formats the value and subtitle
 * strings shown beside rows, and draws one clickable row. Callers first build the value and
 * subtitle text with the formatters here. They then call MineRow with a row tag. MineRow resolves
 * the title and icon from the two maps using that tag and passes everything to MineValueRow. The
 * same tag also becomes the test tags for the row, its icon and its chevron, so the maps' keys and
 * the test tags must stay in step.
 */
package cn.pririvo.aitutor.navigation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.models.ModelConfig
import cn.pririvo.aitutor.core.profile.GradeAdvance
import cn.pririvo.aitutor.profile.gradeDottedName
import cn.pririvo.aitutor.skill.api.SkillRef
import cn.pririvo.aitutor.ui.UiIcons

/**
 * Setting-row rendering for the "我的" (mine) home: fixed per-row icon and copy-key maps, plus
 * the runtime value/subtitle formatters.
 */

/** One icon per top-level mine row. */
internal val mineRowIcons: Map<String, ImageVector> = mapOf(
    "mine-stage-grade" to UiIcons.stageGrade,
    "mine-backup" to UiIcons.backup,
    "mine-review-reminder" to UiIcons.reminder,
    "mine-models" to UiIcons.shield,
    "mine-background" to UiIcons.shield,
    "mine-updates" to UiIcons.updates,
    "mine-help" to UiIcons.help,
)

/** Base copy key per row. */
internal val mineRowLabels: Map<String, String> = mapOf(
    "mine-stage-grade" to "mine.stageGrade",
    "mine-backup" to "mine.backup",
    "mine-review-reminder" to "mine.reminder",
    "mine-models" to "mine.models",
    "mine-background" to "notify.background.settings",
    "mine-updates" to "mine.updates",
    "mine-help" to "mine.help",
)

/** The stage-grade row's value: the dotted stage and grade name. */
internal fun mineStageGradeValue(
    copy: UiCopy,
    grade: GradeAdvance,
): String = gradeDottedName(copy, grade.stage, grade.grade)

/** The reminder row's value, on or off. */
internal fun mineReminderValue(
    copy: UiCopy,
    enabled: Boolean,
): String = copy.get(if (enabled) "mine.reminder.on" else "mine.reminder.off")

/**
 * The models row's value: the solver's model id when there is one. Null leaves it blank when
 * something is configured; otherwise the "none" copy is shown.
 */
internal fun mineModelsValue(
    copy: UiCopy,
    solver: ModelConfig?,
    configured: Boolean,
): String? =
    when {
        // A non-null solver always shows its model id, even when configured is false, because this
        // branch is checked first.
        solver != null -> solver.modelId
        // Something is configured but no solver is resolved: leave the value blank.
        configured -> null
        else -> copy.get("mine.models.value.none")
    }

/**
 * The models row's subtitle: names the service and whether its key is filled in. Null when
 * there is no service.
 */
internal fun mineModelsSubtitle(
    copy: UiCopy,
    service: ModelConfig?,
    hasKey: Boolean,
): String? =
    when {
        // hasKey only chooses between the two copy keys. The service label fills the "name"
        // placeholder in either case, for example "filled" text when the key is present.
        service != null ->
            copy.format(
                if (hasKey) "mine.models.subtitle.filled" else "mine.models.subtitle.blank",
                "name" to service.label,
            )
        else -> null
    }

/** The footnote line, formatted with the given version. */
internal fun mineFootnote(
    copy: UiCopy,
    version: String,
): String = copy.format("mine.footnote", "name" to version)

/** Updates row value: the given skill's version, or null without one. */
internal fun mineUpdatesValue(
    copy: UiCopy,
    skill: SkillRef?,
): String? = skill?.let { copy.format("mine.updates.value", "name" to it.version) }
/**
 * The tag must be a key in both mineRowLabels and mineRowIcons. getValue throws
 * NoSuchElementException for any other tag, so a new row needs entries in both maps. Subtitle and
 * value pass through unchanged, and null hides them.
 */
@Composable
internal fun MineRow(
    copy: UiCopy,
    tag: String,
    subtitle: String?,
    value: String?,
    valueTag: String? = null,
    onClick: () -> Unit,
) {
    val spec = tag
    // The tag does three jobs: it looks up the copy key, it looks up the icon, and it becomes the
    // row's test tag, from which the icon and chevron tags are built.
    MineValueRow(
        title = copy.get(mineRowLabels.getValue(spec)),
        subtitle = subtitle,
        value = value,
        icon = mineRowIcons.getValue(spec),
        tag = spec,
        valueTag = valueTag,
        onClick = onClick,
    )
}

private val MINE_ROW_ICON_SIZE = 32.dp

private val MINE_CHEVRON_SIZE = 20.dp

/** A clickable row: icon, title with optional subtitle, optional value and a chevron. */
@Composable
private fun MineValueRow(
    title: String,
    subtitle: String?,
    value: String?,
    icon: ImageVector,
    tag: String,
    valueTag: String?,
    onClick: () -> Unit,
) {
    // The modifier order matters. Padding comes after clickable, so the 14.dp above and below the
    // content is still tappable and shows the click indication. The test tag covers the whole row.
    Row(
        Modifier
            .fillMaxWidth()
            .testTag(tag)
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title is reused as the icon's content description, so accessibility services read
        // out the row name for the icon.
        Icon(
            icon,
            contentDescription = title,
            modifier = Modifier.size(MINE_ROW_ICON_SIZE).testTag("mine-icon-$tag"),
        )
        // Weight 1f gives the text column all leftover width. This pushes the value and the
        // chevron to the row's end edge.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            // A null subtitle removes the second line entirely, so single-line rows stay compact
            // instead of holding an empty Text.
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // valueTag is only applied when a value is present. A tagged value that is null leaves
        // nothing for a test to find.
        if (value != null) {
            Text(
                value,
                modifier = if (valueTag != null) Modifier.testTag(valueTag) else Modifier,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The chevron is decorative, so its content description is null and accessibility services
        // skip it.
        Icon(
            UiIcons.chevron,
            contentDescription = null,
            modifier = Modifier.size(MINE_CHEVRON_SIZE).testTag("mine-chevron-$tag"),
        )
    }
}
