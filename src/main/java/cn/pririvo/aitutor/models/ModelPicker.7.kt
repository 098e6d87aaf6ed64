package cn.pririvo.aitutor.models

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.models.DiscoveredModel
import cn.pririvo.aitutor.core.models.ProbeReport

// Trailing content of a model row: the marker appears only for the current model.
@Composable
internal fun ModelRowCurrentMarker(
    currentMarker: Boolean,
    copy: UiCopy,
    model: DiscoveredModel,
) {
    // When false, nothing is emitted.
    if (currentMarker) {
        CurrentModelMarker(copy, model.id)
    }
}

@Composable
private fun CurrentModelMarker(copy: UiCopy, modelId: String) {
    // The model id in the tag gives each row's marker a distinct tag, so tests can check which
    // model is marked current.
    Row(
        modifier = Modifier.testTag("model-picker-current-$modelId"),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            copy.get("model.picker.current"),
            style = MaterialTheme.typography.bodySmall,
        )
        // onClick is null, so the radio button only displays the current selection and takes no
        // clicks. It is always selected because it is drawn only for the current model.
        RadioButton(selected = true, onClick = null)
    }
}

/**
 * Writing value notifies composables that read this state, so they recompose.
 */
internal fun setProbeRound(round: MutableState<ProbeRound>, value: ProbeRound) {
    round.value = value
}

private fun setDiscoveryOutcome(state: MutableState<DiscoveryOutcome>, value: DiscoveryOutcome) {
    state.value = value
}

internal fun setProbeReports(values: MutableState<Map<String, ProbeReport>>, report: Map<String, ProbeReport>) {
    values.value = report
}

internal fun setModelIds(values: MutableState<Set<String>>, ids: Set<String>) {
    values.value = ids
}

private fun setSelectedModel(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setReasons(state: MutableState<List<String>>, reasons: List<String>) {
    state.value = reasons
}
