package cn.pririvo.aitutor.models

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.models.DiscoveredModel
import cn.pririvo.aitutor.core.models.ProbeReport

/**
 * Picks one discovered upstream model and renders the capability badges
 * inside each model row.
 *
 * @param copy UI text source used by the model rows.
 * @param entries discovered models.
 * @param reports probe reports keyed by model id; absent if a model has not
 * been probed.
 * @param probing model ids whose probe is currently in flight.
 * @param onProbeAll probes every model in [entries].
 */
@Composable
fun ModelPicker(
    copy: UiCopy,
    entries: List<DiscoveredModel>,
    selected: String?,
    reports: Map<String, ProbeReport>,
    probing: Set<String>,
    onSelect: (String) -> Unit,
    onProbeAll: () -> Unit,
) {
    // With no models, nothing renders, not even the probe button.
    if (entries.isEmpty()) return

    // Rows are enabled only once a report exists for that model, matching the clickable check in
    // ModelRow.
    SelectablePickerPanel(
        selected = selected,
        selectedLabel = UiCopy.Codex.MODEL_SELECTED,
        noneLabel = UiCopy.Codex.MODEL_PICK,
        entries = entries,
        keyOf = { model -> model.id },
        titleOf = { model -> model.id },
        detailOf = { model ->
            when (val report = reports[model.id]) {
                // A model with no report reads as probing here, even when its id is not in the
                // probing set.
                null -> UiCopy.Codex.MODEL_VISION_PROBING
                else ->
                    if (report.imageSupported) {
                        UiCopy.Codex.MODEL_VISION_PASS
                    } else {
                        "${UiCopy.Codex.MODEL_VISION_FAIL} - " +
                            (report.errorSummary ?: "no detail")
                    }
            }
        },
        isEnabled = { model -> model.id in reports },
        onSelect = { model -> onSelect(model.id) },
        rowFactory = (@Composable { model, detail, current, onRowSelect ->
            ModelRow(copy, detail, model, reports[model.id], current, onRowSelect)
        })
    ) {
        // Disabled while any probe is in flight, so a second probe-all cannot start over a running
        // one.
        Button(
            enabled = probing.isEmpty(),
            onClick = onProbeAll,
        ) {
            // Switches to the probe-again label once any single report exists, not only when every
            // model has one.
            Text(
                if (reports.isEmpty()) UiCopy.Codex.MODEL_PROBE_ALL
                else UiCopy.Codex.MODEL_PROBE_AGAIN
            )
        }
    }
}

/** A capability badge: its copy key and whether the probe passed it. */
data class CapabilityBadge(
    val key: String,
    val passed: Boolean,
)

/**
 * Capability badges read from a probe report.
 */
internal fun capabilityBadges(report: ProbeReport): List<CapabilityBadge> = listOf(
    CapabilityBadge(UiCopy.Codex.MODEL_BADGE_TEXT, true),
    CapabilityBadge(UiCopy.Codex.MODEL_BADGE_IMAGE, report.imageSupported),
    CapabilityBadge(
        UiCopy.Codex.MODEL_BADGE_STRUCTURED,
        report.htmlStructuredOutputSupported,
    ),
)

/**
 * One model entry with its service label, declared image input and either the
 * probe-in-progress indicator or the capability badges. Clickable only once a
 * probe report exists.
 */
@Composable
private fun ModelRow(
    copy: UiCopy,
    serviceLabel: String,
    model: DiscoveredModel,
    report: ProbeReport?,
    current: Boolean,
    onClick: () -> Unit,
) {
    ListItem(
        supportingContent = {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // This is the detail text from the picker's detailOf, so it carries the vision
                // probe status or its failure summary.
                Text(serviceLabel)
                // This reflects the model's declared input, not the probe result, so a model can
                // declare image input yet fail the image badge.
                if ("image" in model.inputModalities) {
                    Text(
                        copy.get("model.picker.declaresImage"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // A missing report always shows the spinner; the probing set is never consulted,
                // so an unprobed model looks in flight.
                if (report == null) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp))
                        Text(
                            copy.get("model.probing"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The text badge always passes; failed badges stay visible but are dimmed
                        // with onSurfaceVariant.
                        capabilityBadges(report).forEach { badge ->
                            Text(
                                copy.get(badge.key),
                                style = MaterialTheme.typography.bodySmall,
                                color =
                                    if (badge.passed) MaterialTheme.colorScheme.onSurface
                                    else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        },
        trailingContent = {
            if (current) {
                // The model id in the tag lets tests find the current marker for a specific row.
                Text(
                    copy.get("model.picker.current"),
                    modifier = Modifier.testTag("model-picker-current-${model.id}"),
                )
            }
        },
        headlineContent = { Text(model.id) },
        modifier = Modifier
            .testTag("model-picker-row-${model.id}")
            .clickable(enabled = report != null, onClick = onClick),
    )
}
