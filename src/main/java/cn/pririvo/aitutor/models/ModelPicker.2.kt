package cn.pririvo.aitutor.models

import android.util.Log
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.models.DiscoveredModel
import cn.pririvo.aitutor.core.models.ModelCatalog
import cn.pririvo.aitutor.core.models.ModelConfig
import cn.pririvo.aitutor.core.models.ModelRole
import cn.pririvo.aitutor.core.models.ProbeReport
import cn.pririvo.aitutor.core.models.forRole
import cn.pririvo.aitutor.core.models.reasoningLevelOf
import java.util.concurrent.CancellationException

/**
 * 探测一个型号：按作答档真试一次。探不动就记成没法用（"PROBE_FAILED"），并标明这个结论未归属到该型号。
 */
suspend fun probeOne(
    probe: suspend (ModelConfig, ModelRole) -> ProbeReport,
    service: ModelConfig,
    modelId: String,
): ProbeOutcome {
    val candidate = service.copy(modelId = modelId)
    return runCatching { probe(candidate, ModelRole.SOLVER) }
        .fold(
            onSuccess = { ProbeOutcome(it, true) },
            onFailure = { error ->
                // 协程取消要继续抛，不能当成"这型号不能用"吞掉。
                if (error is CancellationException) throw error
                Log.w("ModelProbe", "探测未完成：$modelId", error)
                ProbeOutcome(ProbeReport(false, false, false, false, "PROBE_FAILED"), false)
            },
        )
}

// 把本轮结论折进清单；未归属的结论不记。
private fun conclusionsOf(
    listed: List<DiscoveredModel>,
    probes: Map<String, ProbeReport>,
    unattributed: Set<String>,
): ModelCatalog =
    ModelCatalog(
        listed.map { model ->
            val report = probes[model.id]
            // Unattributed ids are written with a null probe, so a failed probe is never stored as
            // that model's conclusion.
            model.copy(probe = if (report != null && model.id !in unattributed) report else null)
        },
    )

/**
 * 按 [landings] 落地：保存配置，记下各角色的探测结论与选择，把合并后的清单写回库，并按落位型号调整推理级别。
 * 有角色落上时返回 null；否则返回要显示的失败原因。
 */
fun landOn(
    repository: ModelConfigRepository,
    copy: UiCopy,
    service: ModelConfig,
    landings: Map<ModelRole, String>,
    probes: Map<String, ProbeReport>,
    listed: List<DiscoveredModel>,
    unattributed: Set<String>,
): List<String>? {
    require(landings.isNotEmpty()) { "landOn requires at least one role to land" }
    // 推荐型号就是作答档的落位；没有作答档时用定得最早的那一档的。
    val config = service.copy(
        modelId = landings[ModelRole.SOLVER] ?: landings.getValue(landings.keys.first()),
    )
    // Every landed model id must have a report in probes, or getValue throws here and again in the
    // loops below.
    val landedReport = probes.getValue(config.modelId)
    fun save(): Boolean =
        runCatching { repository.save(config) }.isSuccess

    if (!save()) return listOf(copy.get("model.settings.saveFailed"))
    // The save must succeed before a probe token is taken, and recordProbe and recordLanding need
    // that token.
    val token = runCatching { repository.beginProbe(config.id) }.getOrNull()
        ?: return listOf(copy.get("model.settings.saveFailed"))
    // 结论记下了且可用的角色才选上这条配置并记下落位。
    var settled = false
    for ((role, modelId) in landings) {
        val verdict = forRole(probes.getValue(modelId), role)
        // recordProbe runs first, so a conclusion is recorded even for a role whose verdict is
        // unusable. The role is selected only when both hold.
        if (repository.recordProbe(token, role, verdict) && verdict.usable) {
            repository.select(role, config.id)
            repository.recordLanding(token, role, modelId)
            settled = true
        }
    }
    // 清单折上这轮的结论，再写回库。
    val merged = conclusionsOf(listed, probes, unattributed).models.toMutableList()
    // 清单里没有的落位型号（如手填的）：给它补一格结论。
    for (modelId in landings.values.distinct()) {
        if (merged.none { it.id == modelId }) merged += DiscoveredModel(id = modelId, probe = probes.getValue(modelId))
    }
    // A failed catalog write is ignored and does not change the return value.
    runCatching {
        repository.recordDiscovery(repository.beginDiscovery(config.id), ModelCatalog(merged))
    }
    // 档位随落地定：按落位型号声明的档位调整推理级别；写不进去只记日志。
    val landedDiscovery = listed.firstOrNull { it.id == config.modelId }
    val levelAction = levelAfterLanding(
        previousModelId = service.modelId,
        landedModelId = config.modelId,
        declared = landedDiscovery?.supportedLevels.orEmpty(),
        defaultLevel = landedDiscovery?.defaultLevel,
        currentLevel = reasoningLevelOf(service),
    )
    // The level is adjusted even when no role settles.
    if (levelAction is LevelAfterLanding.Set) {
        runCatching { repository.setReasoningLevel(config.id, levelAction.level) }
            .onFailure { Log.w("ModelLevel", "落位之后级别没写进去：${config.modelId}", it) }
    }
    if (settled) return null
    // 一个角色都没落上：把失败原因翻译出来，翻不出来就给通用提示。
    return probeFailureMessages(copy, landedReport.error)
        .ifEmpty { listOf(copy.get("model.probe.failed.unknown")) }
}

/**
 * 探测 [listed] 里还没有结论的型号并自动落位（仅当还没有任何角色选过配置时），再把清单结论写回库。
 */
suspend fun probeAndLand(
    repository: ModelConfigRepository,
    copy: UiCopy,
    config: ModelConfig,
    listed: List<DiscoveredModel>,
    probe: suspend (ModelConfig, ModelRole) -> ProbeReport,
): Configured {
    // 先取库里记着的清单结论，已有结论的型号不必再探。
    val stored = runCatching { repository.discovery(config.id)?.models }.getOrNull().orEmpty()
    // Each new probe result goes into this mutable map so later auto-landing sees it.
    val known = knownVerdicts(listed, stored).toMutableMap()
    val unattributed = mutableSetOf<String>()
    // 一个角色都还没选时才探测并自动落位。
    val startAt0 = selectionsOf(repository).values.all { it == null }
    if (startAt0) {
        // 逐个探测，每个角色都能落位了就停。
        for (listedModel in modelsNeedingProbe(listed, known)) {
            val outcome = probeOne(probe, config, listedModel.id)
            known[listedModel.id] = outcome.report
            if (!outcome.attributed) unattributed += listedModel.id
            // Selections and memories are re-read on every pass, so the loop stops as soon as
            // every role can land.
            if (autoLandModels(config, listed, known, selectionsOf(repository), memoriesOf(repository, config)).keys.containsAll(ModelRole.entries)) break
        }
    }
    val landings = if (startAt0) {
        autoLandModels(
            service = config,
            listed = listed,
            probes = known,
            selected = selectionsOf(repository),
            landed = memoriesOf(repository, config),
        )
    } else {
        emptyMap()
    }
    // 清单按本轮的结论合并着写回库。
    val recorded = runCatching {
        // landOn writes the catalog again afterwards, adding the landed models that are not in
        // listed.
        repository.recordDiscovery(
            repository.beginDiscovery(config.id),
            conclusionsOf(listed, known, unattributed),
        )
    }.getOrDefault(false)
    // A null second field means either nothing was landed or landing succeeded.
    if (landings.isEmpty()) return Configured(recorded, null)

    return Configured(
        recorded,
        landOn(repository, copy, config, landings, known, listed, unattributed),
    )
}

private fun selectionsOf(repository: ModelConfigRepository): Map<ModelRole, ModelConfig?> =
    ModelRole.entries.associateWith { repository.selected(it) }

private fun memoriesOf(repository: ModelConfigRepository, config: ModelConfig): Map<ModelRole, String?> =
    ModelRole.entries.associateWith { repository.landedModel(config.id, it) }
