package cn.pririvo.aitutor.models

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.UiCopy

/**
 * Reasoning-level row directly under the Model chip.
 *
 * Contract:
 *  - [section] == Hidden: no row rendered.
 *  - [section] == PickModelFirst: show "select a model first" empty state.
 *  - [section] == Offered: render the chip row; clicking a chip calls [onPick]
 *    with that level.
 */
@Composable
private fun ReasoningLevelRow(
    copy: UiCopy,
    section: LevelSection,
    current: String,
    onPick: (String) -> Unit,
) {
    // Hidden returns before the divider so nothing at all is emitted, not even an empty tagged
    // column.
    if (section is LevelSection.Hidden) return
    HorizontalDivider(Modifier.padding(top = 8.dp))
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("model-level-section"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        when (section) {
            is LevelSection.Offered -> {
                Text(copy.get("model.level.title"), style = MaterialTheme.typography.titleSmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Selection is plain string equality, so a current value not in levels leaves
                    // every chip unselected. Duplicate levels would give duplicate test tags.
                    section.levels.forEach { level: String ->
                        FilterChip(
                            selected = level == current,
                            onClick = { onPick(level) },
                            label = { Text(levelDisplayName(copy, level)) },
                            modifier = Modifier.testTag("model-level-$level"),
                        )
                    }
                }
            }
            is LevelSection.PickModelFirst -> {
                Text(
                    copy.get("model.level.pickModelFirst"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Never reached, because Hidden already returned at the top.
            LevelSection.Hidden -> Unit
        }
    }
}

/**
 * Shows each reason as its own error-coloured line.
 */
@Composable
private fun ManualProbeReasons(reasons: List<String>) {
    // With no reasons, nothing is emitted, so the "model-picker-reasons" tag exists only when
    // there is at least one line.
    if (reasons.isEmpty()) return
    Column(
        modifier = Modifier.testTag("model-picker-reasons"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        reasons.forEach { line ->
            Text(
                line,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
