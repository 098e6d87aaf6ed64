package cn.pririvo.aitutor.models

import androidx.compose.runtime.MutableState

import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.models.ModelConfig
import cn.pririvo.aitutor.core.models.ModelRole
import cn.pririvo.aitutor.core.models.ProbeReport
import cn.pririvo.aitutor.core.models.forRole

/**
 * Probes the edited model, records its report and whether it could be
 * attributed, and lands it on every role it verdicts usable. When nothing is
 * left for manual attention, a new probe round starts.
 */
internal suspend fun modelPickerProbe(
    graph: AppGraph,
    service: ModelConfig,
    edited: ModelConfig,
    copy: UiCopy,
    probes: MutableState<Map<String, ProbeReport>>,
    unattributed: MutableState<Set<String>>,
    manualReasons: MutableState<List<String>>,
    round: MutableState<ProbeRound>,
) {
    // Each call probes only the edited model; reports for other model ids in the map stay as they
    // were.
    val outcome = probeOne(graph::checkModel, service, edited.modelId)
    probes.value = probes.value + (edited.modelId to outcome.report)
    // Only the latest probe decides membership, so a later attributed probe clears an earlier
    // mark.
    unattributed.value = when {
        outcome.attributed -> unattributed.value - edited.modelId
        else -> unattributed.value + edited.modelId
    }
    val usable = ModelRole.entries.filter { forRole(outcome.report, it).usable }
    // A null result from landOn counts as nothing needing manual attention, which starts a new
    // round below.
    manualReasons.value = landOn(
        repository = graph.models,
        copy = copy,
        service = service,
        landings = usable.associateWith { edited.modelId },
        probes = probes.value,
        listed = emptyList(),
        unattributed = unattributed.value,
    ) ?: emptyList()
    if (manualReasons.value.isEmpty()) {
        // Bumping the id while carrying reuseConclusions over starts a fresh round with the same
        // reuse setting.
        round.value = ProbeRound(round.value.id + 1, round.value.reuseConclusions)
    }
}
