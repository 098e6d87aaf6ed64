package cn.pririvo.aitutor.models

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.models.DiscoveredModel
import cn.pririvo.aitutor.core.models.ModelConfig
import cn.pririvo.aitutor.core.models.ModelRole
import cn.pririvo.aitutor.core.models.ProbeReport
import cn.pririvo.aitutor.core.models.forRole
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 把选中的模型落到它可用的每个角色上；落不下时把原因留给列表显示。 */
private fun applyModelToRoles(graph: AppGraph, copy: UiCopy, config: ModelConfig, outcome: DiscoveryOutcome, onPicked: () -> Unit, probes: MutableState<Map<String, ProbeReport>>, unattributed: MutableState<Set<String>>, landingReasons: MutableState<List<String>>, model: DiscoveredModel, report: ProbeReport) {
    // Each role whose probe verdict is usable maps to this model; a model usable for no role gives
    // an empty map.
    val landings = ModelRole.entries.filter { role -> forRole(report, role).usable }.associateWith { model.id }
    // The cast throws unless the outcome is Listed, so this is only reached once discovery has
    // listed models.
    val reasons = landOn(graph.models, copy, config, landings, probes.value, (outcome as DiscoveryOutcome.Listed).models, unattributed.value)
    // A null result means every landing went through; otherwise the picker stays open and shows
    // the reasons.
    if (reasons == null) onPicked() else landingReasons.value = reasons
}

/** 写入推理级别：写成了就推进计数，没写成就记日志并开新一轮。 */
private fun saveReasoningLevel(scope: ColumnScope, graph: AppGraph, config: ModelConfig, levelRevision: MutableState<Int>, round: MutableState<ProbeRound>, picked: String) {
    // A thrown error and any result other than true both count as not saved.
    val saved = runCatching { graph.models.setReasoningLevel(config.id, picked) }.onFailure { Log.w("ModelLevel", "级别没写进去：$picked", it) }.getOrNull() == true
    // A failed save starts a new probe round with the next id instead of bumping the revision.
    if (saved) levelRevision.value = levelRevision.value + 1 else round.value = ProbeRound(round.value.id + 1, true)
}

/** 手填的模型 id 能用就清空输入框，再在后台保存。 */
private fun saveManualModel(config: ModelConfig, scope: CoroutineScope, manualText: MutableState<String>, graph: AppGraph, copy: UiCopy, round: MutableState<ProbeRound>, landingReasons: MutableState<List<String>>, levelFailures: MutableState<Int>, probes: MutableState<Map<String, ProbeReport>>) {
    // An unusable entry returns here and keeps the typed text.
    val edited = manualModelEdit(config, manualText.value) ?: return
    // The box is cleared before the save runs, so a failed save does not restore the text.
    manualText.value = ""
    scope.launch { manualModelSaveJob(graph, config, edited, copy, round, landingReasons, levelFailures, probes) }
}

/** 列表本体：直接列出探活结果（不重新发现），点开落到亮灯的座位，末尾挂上级别段与错误原因。 */
@Composable
private fun ProbedModelList(
    copy: UiCopy,
    serviceLabel: String,
    models: List<DiscoveredModel>,
    probes: Map<String, ProbeReport>,
    currentModelId: String,
    extraReasons: List<String>,
    level: LevelSection,
    currentLevel: String,
    onChoose: (DiscoveredModel, ProbeReport) -> Unit,
    onProbeAgain: () -> Unit,
    onPickLevel: (String) -> Unit,
) {
    // 只列亮灯的模型：一个都没亮就老实说原因，不把点不亮的按钮摆出来蒙人。
    val usable = models.filter { probes[it.id]?.let { report -> passesAnyRole(report) } ?: true }
    // Models with no report yet stay listed; their row click does nothing until a report arrives.
    usable.forEach { model ->
        val report = probes[model.id]
        ModelRow(
            copy,
            serviceLabel,
            model,
            report,
            model.id == currentModelId,
            remember(report, onChoose, model) { { report?.let { onChoose(model, it) } } },
        )
    }
    // 没亮灯的模型不甩探针的术语原话，换成人话，和额外原因一起去重列出。
    val failing = models.mapNotNull { probes[it.id] }.filterNot { passesAnyRole(it) }
    // Probe reasons come first, then extra reasons, with duplicates dropped in first-seen order.
    val reasons = (failing.flatMap { probeFailureMessages(copy, it.error) } + extraReasons).distinct()
    if (reasons.isNotEmpty()) {
        Column(modifier = Modifier.testTag("model-picker-reasons"), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            reasons.forEach { Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }
    // 全都探过却没有一个能用：给出重新探测的入口。
    if (usable.isEmpty() && models.all { probes[it.id] != null }) {
        Text(text = copy.get("model.picker.empty"))
        TextButton(onClick = onProbeAgain, modifier = Modifier.testTag("model-picker-probe-again")) { Text(text = copy.get("model.picker.probeAgain")) }
    }
    ReasoningLevelRow(copy, level, currentLevel, onPickLevel)
}
