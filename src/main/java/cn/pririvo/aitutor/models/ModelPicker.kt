/*
 * Decides which AI model a stored service should run the tutor on, and shows that choice in a
 * bottom sheet. A discovery result becomes a DiscoveryOutcome. Each listed model that has no
 * verdict yet is probed once, as the solver role. The verdicts are folded into a ModelCatalog that
 * the repository persists. autoLandModels and landOn bind roles to usable models, and they do so
 * only while no role holds a selection. ModelPickerSheet keeps its state in remembered
 * MutableStates and reruns discovery and probing whenever the candidate service or the ProbeRound
 * changes; the content composables render that state and report clicks back through callbacks.
 * probeAndLand runs the same probe-and-land pass without any UI.
 */
package cn.pririvo.aitutor.models

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.models.DiscoveredModel
import cn.pririvo.aitutor.core.models.DiscoveryFailure
import cn.pririvo.aitutor.core.models.ModelCatalog
import cn.pririvo.aitutor.core.models.ModelConfig
import cn.pririvo.aitutor.core.models.ModelRole
import cn.pririvo.aitutor.core.models.ProbeReport
import cn.pririvo.aitutor.core.models.defaultReasoningLevel
import cn.pririvo.aitutor.core.models.forRole
import cn.pririvo.aitutor.core.models.reasoningLevelOf
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Failure code for any error that is not a DiscoveryFailure; discoveryFailureMessage has no case
 * for it, so it falls through to the generic failed message.
 */
const val DISCOVERY_UNKNOWN = "UNKNOWN"
/**
 * Same text as the error probeOne writes on its fallback report; probeFailureMessages splits it at
 * the first underscore into "PROBE", which is not a capability prefix, so it reads as the
 * unknown-failure message.
 */
const val PROBE_FAILED = "PROBE_FAILED"

/**
 * A successful call with models gives Listed. A successful call with an empty list gives
 * Failed("NO_LIST"), which offersManualModel treats as the type-a-model path. A failure gives the
 * DiscoveryFailure code, else DISCOVERY_UNKNOWN.
 */
internal fun discoveryOutcome(result: Result<ModelCatalog>): DiscoveryOutcome {
    // exceptionOrNull returns null only on success, so getOrThrow here cannot throw.
    val error = result.exceptionOrNull() ?: return result.getOrThrow().let {
        if (it.models.isEmpty()) DiscoveryOutcome.Failed("NO_LIST") else DiscoveryOutcome.Listed(it.models)
    }
    return DiscoveryOutcome.Failed((error as? DiscoveryFailure)?.code ?: DISCOVERY_UNKNOWN)
}

/** Plain-language text for one discovery failure; the internal code never reaches the screen. */
internal fun discoveryFailureMessage(copy: UiCopy, code: String): String = when (code) {
    "AUTHENTICATION", "SECRET_UNAVAILABLE" -> copy["model.discovery.authFailed"]
    "INVALID_REPLY", "NO_LIST" -> copy["model.discovery.noList"]
    "NETWORK" -> copy["model.discovery.network"]
    else -> copy["model.discovery.failed"]
}

/** Plain-language reasons for one failed check, deduplicated so a shared cause reads once. */
internal fun probeFailureMessages(copy: UiCopy, error: String?): List<String> {
    // A report without an error contributes no reasons, so ProbedModelList shows nothing for it.
    if (error == null) return emptyList()
    // One error may hold several parts joined by ';', each split at its first underscore. For
    // example, "IMAGE_UNSUPPORTED;TOOL_SERVICE_UNAVAILABLE" yields the image message and then the
    // service message. "TEXT_NETWORK;IMAGE_NETWORK" collapses through distinct into one network
    // line.
    return error.split(";").map { part ->
        val category = part.substringBefore("_")
        // Only a known capability prefix carries a reason; anything else is unknown.
        when (if (category in setOf("TEXT", "IMAGE", "TOOL")) part.substringAfter("_") else "") {
            "NETWORK" -> copy["model.probe.failed.network"]
            "SERVICE_UNAVAILABLE" -> copy["model.probe.failed.service"]
            "REQUEST_REJECTED", "REDIRECT_REJECTED", "INVALID_CONFIG" -> copy["model.probe.failed.config"]
            "AUTHENTICATION", "SECRET_UNAVAILABLE" -> copy["model.probe.failed.auth"]
            "REFUSED", "INCOMPLETE", "REPLY_TOO_LARGE", "INVALID_REPLY" -> copy["model.probe.failed.reply"]
            "UNSUPPORTED" -> when (category) {
                "IMAGE" -> copy["model.probe.failed.image"]
                "TOOL" -> copy["model.probe.failed.tools"]
                else -> copy["model.probe.failed.text"]
            }
            "RATE_LIMIT" -> copy["model.probe.failed.rateLimit"]
            else -> copy["model.probe.failed.unknown"]
        }
    }.distinct()
}

/** The capability badges one check's report shows, in a fixed order. */
internal fun capabilityBadges(report: ProbeReport): List<CapabilityBadge> = listOf(
    CapabilityBadge("model.badge.text", report.text),
    CapabilityBadge("model.badge.image", report.images),
    CapabilityBadge("model.badge.tools", report.tools),
)

/** Whether one verdict is worth saying yes to — it works for at least one role. */
internal fun passesAnyRole(report: ProbeReport): Boolean =
    forRole(report, ModelRole.SOLVER).usable || forRole(report, ModelRole.VISION).usable

/** Which service the checking list is about: the selected one, else the only keyed one, else the lowest id. */
internal fun pickerService(configs: List<ModelConfig>, selected: ModelConfig?, keyed: Set<String>): ModelConfig? =
    configs.firstOrNull { it.id == selected?.id }
        ?: configs.filter { it.id in keyed }.singleOrNull()
        ?: configs.minByOrNull { it.id }

/**
 * Which model id becomes each role's tutor once a service's checks reveal what it
 * works for. An automatic bind must not move an existing choice, so any role
 * selected lands nothing; a role with no usable model gets no entry.
 */
internal fun autoLandModels(
    service: ModelConfig,
    listed: List<DiscoveredModel>,
    probes: Map<String, ProbeReport>,
    selected: Map<ModelRole, ModelConfig?>,
    landed: Map<ModelRole, String?>,
): Map<ModelRole, String> {
    // A selection on any one role blocks landing for every role. For example, with VISION selected
    // and SOLVER empty, the result is empty and nothing moves.
    if (ModelRole.entries.any { selected[it] != null }) return emptyMap()
    // Per role, the remembered landing comes first, then the service's own modelId, and each is
    // kept only if its report is usable for that role. Failing both, the first listed model usable
    // for that role is taken. With modelId "a" usable only as solver and listed [a, b] where b
    // serves vision, the result is SOLVER to a and VISION to b.
    return ModelRole.entries.mapNotNull { role ->
        (listOfNotNull(landed[role], service.modelId)
            .firstOrNull { id -> probes[id]?.let { forRole(it, role) }?.usable == true }
            ?: listed.firstOrNull { m -> probes[m.id]?.let { forRole(it, role) }?.usable == true }?.id)
            ?.let { role to it }
    }.toMap()
}

/** Every known verdict a listed model already carries, fresh list preferred over the stored one. */
internal fun knownVerdicts(listed: List<DiscoveredModel>, stored: List<DiscoveredModel>): Map<String, ProbeReport> =
    listed.mapNotNull { info -> (info.probe ?: stored.firstOrNull { it.id == info.id }?.probe)?.let { info.id to it } }.toMap()

/** The models a refresh must test fresh: only ids with no verdict on record. */
internal fun modelsNeedingProbe(listed: List<DiscoveredModel>, known: Map<String, ProbeReport>): List<DiscoveredModel> =
    listed.filter { known[it.id] == null }

/** The raw model id the tutor currently runs on for this stored service. */
private fun modelInUseFor(graph: AppGraph, configId: String?): String? =
    if (configId == null) null else listOf(ModelRole.SOLVER, ModelRole.VISION).mapNotNull { graph.models.selected(it) }
        .firstOrNull { it.id == configId }?.modelId

/** The role selections that auto-landing reads: which role holds which stored service. */
private fun roleSelections(graph: AppGraph): Map<ModelRole, ModelConfig?> =
    ModelRole.entries.associateWith { graph.models.selected(it) }

/** The model id each role lands on for one stored service, mapped per role. */
private fun landedPerRole(graph: AppGraph, configId: String): Map<ModelRole, String?> =
    ModelRole.entries.associateWith { graph.models.landedModel(configId, it) }

/** The model the tutor should run on: one typed id, blank meaning none. */
internal fun manualModelEdit(service: ModelConfig, text: String): ModelConfig? {
    // Trimming first means "  " gives null and " m1 " gives a copy with modelId "m1"; the sheet
    // also uses this null check to enable its save button.
    val id = text.trim().ifEmpty { null } ?: return null
    return service.copy(modelId = id)
}

/**
 * Whether the picker offers the type-a-model path: only when the service gave no
 * usable model list.
 */
internal fun offersManualModel(code: String): Boolean = code == "NO_LIST" || code == "INVALID_REPLY"

/**
 * The section a chosen model earns, decided by the levels it declares.
 */
internal fun levelSection(declared: List<String>, hasChosenModel: Boolean): LevelSection {
    // Duplicates are dropped first: ["low","high","low"] becomes ["low","high"]. An empty list
    // wins over the no-model check, so a model declaring no levels hides the section even when
    // nothing is chosen.
    val levels = declared.distinct()
    return when {
        levels.isEmpty() -> LevelSection.Hidden
        !hasChosenModel -> LevelSection.PickModelFirst
        else -> LevelSection.Offered(levels)
    }
}

/**
 * The level to show after landing on a model: the declared default for another model or
 * an unset level, else the current one is kept.
 */
internal fun levelAfterLanding(
    previousModelId: String,
    landedModelId: String,
    declared: List<String>,
    defaultLevel: String?,
    currentLevel: String?,
): LevelAfterLanding {
    // The default is resolved up front from the declared list and the model's own default, and is
    // used by both Set branches below.
    val default = defaultReasoningLevel(declared, defaultLevel)
    return when {
        // Moving to another model always resets to the default, even when a level was set for the
        // old model.
        previousModelId != landedModelId -> LevelAfterLanding.Set(default)
        // Same model with no level yet also gets the default; same model with a level keeps it,
        // and the caller writes nothing.
        currentLevel == null -> LevelAfterLanding.Set(default)
        else -> LevelAfterLanding.Keep
    }
}

/**
 * 探测一个型号：按作答档真试一次。探不动就记成没法用（"PROBE_FAILED"），并标明这个结论未归属到该型号。
 */
suspend fun probeOne(
    probe: suspend (ModelConfig, ModelRole) -> ProbeReport,
    service: ModelConfig,
    modelId: String,
): ProbeOutcome {
    // The probe runs on a copy with only modelId swapped, so the passed service keeps its own
    // model.
    val candidate = service.copy(modelId = modelId)
    // Every model is probed once, as SOLVER; callers read that single report per role through
    // forRole. attributed is true only when the probe returned.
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
            // A report is kept only if present and attributed. A fallback from a failed probe is
            // stored as no verdict, so knownVerdicts skips it next time and modelsNeedingProbe
            // retries that model.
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
    // Empty landings throw IllegalArgumentException; probeAndLand and the sheet's effect both
    // return or skip before calling with an empty map.
    require(landings.isNotEmpty()) { "landOn requires at least one role to land" }
    // 推荐型号就是作答档的落位；没有作答档时用定得最早的那一档的。
    val config = service.copy(
        modelId = landings[ModelRole.SOLVER] ?: landings.getValue(landings.keys.first()),
    )
    // getValue throws if the chosen model has no report, so every landing id must come from
    // probes. This report's error supplies the failure text at the end.
    val landedReport = probes.getValue(config.modelId)
    // Any exception from repository.save turns into false instead of escaping.
    fun save(): Boolean =
        runCatching { repository.save(config) }.isSuccess

    // If the save fails, nothing else is written and only the generic save-failed line is
    // returned.
    if (!save()) return listOf(copy.get("model.settings.saveFailed"))
    // The token ties the later recordProbe and recordLanding calls to this run; a thrown call or
    // null token ends the landing with the same save-failed line.
    val token = runCatching { repository.beginProbe(config.id) }.getOrNull()
        ?: return listOf(copy.get("model.settings.saveFailed"))
    // 结论记下了且可用的角色才选上这条配置并记下落位。
    var settled = false
    // Roles are visited in the map's iteration order; each one decides its own fate independently.
    for ((role, modelId) in landings) {
        // The role verdict comes from the model's single solver-role report, read for this role.
        val verdict = forRole(probes.getValue(modelId), role)
        // A role is selected only when the repository accepts its verdict and the verdict is
        // usable. A rejected record leaves even a usable role unselected. settled becomes true
        // once any role lands.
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
        // A landing id that is not in the listed models, such as a typed one, is appended with its
        // report so the stored catalog still carries it.
        if (merged.none { it.id == modelId }) merged += DiscoveredModel(id = modelId, probe = probes.getValue(modelId))
    }
    // A failed catalog write is ignored; the landing result does not depend on it.
    runCatching {
        repository.recordDiscovery(repository.beginDiscovery(config.id), ModelCatalog(merged))
    }
    // 档位随落地定：按落位型号声明的档位调整推理级别；写不进去只记日志。
    val landedDiscovery = listed.firstOrNull { it.id == config.modelId }
    // Example: the service was on "a" and lands on "b", so the new model's default is written.
    // Landing back on "a" with a level already stored keeps that level.
    val levelAction = levelAfterLanding(
        previousModelId = service.modelId,
        landedModelId = config.modelId,
        declared = landedDiscovery?.supportedLevels.orEmpty(),
        defaultLevel = landedDiscovery?.defaultLevel,
        currentLevel = reasoningLevelOf(service),
    )
    // Keep writes nothing; a failed write is only logged and does not change the returned result.
    if (levelAction is LevelAfterLanding.Set) {
        runCatching { repository.setReasoningLevel(config.id, levelAction.level) }
            .onFailure { Log.w("ModelLevel", "落位之后级别没写进去：${config.modelId}", it) }
    }
    // null means at least one role landed, even if the catalog or level write failed.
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
    // Verdicts already on file seed the map, and it stays mutable so each new probe result counts
    // in the next autoLandModels check.
    val known = knownVerdicts(listed, stored).toMutableMap()
    val unattributed = mutableSetOf<String>()
    // 一个角色都还没选时才探测并自动落位。
    val noRoleSelected = selectionsOf(repository).values.all { it == null }
    // With any role already selected, nothing is probed; the stored and listed verdicts are still
    // written back below.
    if (noRoleSelected) {
        // 逐个探测，每个角色都能落位了就停。
        for (listedModel in modelsNeedingProbe(listed, known)) {
            // Models are probed one at a time in list order; cancellation propagates out of
            // probeOne and stops the loop.
            val outcome = probeOne(probe, config, listedModel.id)
            known[listedModel.id] = outcome.report
            // Unattributed ids are kept out of the persisted conclusions but stay in known for
            // landing.
            if (!outcome.attributed) unattributed += listedModel.id
            // The loop stops once every role has a candidate, so later models stay unprobed.
            // Selections and landings are re-read from the repository on every pass.
            if (autoLandModels(config, listed, known, selectionsOf(repository), memoriesOf(repository, config)).keys.containsAll(ModelRole.entries)) break
        }
    }
    // Landings are computed again after the loop with fresh repository reads, covering both the
    // early break and a loop that ran out.
    val landings = if (noRoleSelected) {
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
        // recorded is false both when the repository refuses the run and when either call throws.
        repository.recordDiscovery(
            repository.beginDiscovery(config.id),
            conclusionsOf(listed, known, unattributed),
        )
    }.getOrDefault(false)
    // A null second value follows landOn's convention of no failure text, so it also covers the
    // case where nothing was landed.
    if (landings.isEmpty()) return Configured(recorded, null)

    // landOn writes the catalog a second time, with the same conclusions plus any landed id
    // missing from the list.
    return Configured(
        recorded,
        landOn(repository, copy, config, landings, known, listed, unattributed),
    )
}

/**
 * Reads the repository directly; roleSelections does the same through graph.models for the sheet.
 */
private fun selectionsOf(repository: ModelConfigRepository): Map<ModelRole, ModelConfig?> =
    ModelRole.entries.associateWith { repository.selected(it) }

/**
 * The landed model id remembered per role for this config's id, read fresh on each call.
 */
private fun memoriesOf(repository: ModelConfigRepository, config: ModelConfig): Map<ModelRole, String?> =
    ModelRole.entries.associateWith { repository.landedModel(config.id, it) }

/**
 * Everything the sheet shows lives in remembered states below. The LaunchedEffect writes them as
 * discovery and probing advance, and the content reads and writes them through the MutableStates
 * passed down.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModelPickerSheet(
    graph: AppGraph,
    copy: UiCopy,
    onConfigure: () -> Unit,
    onProbing: (Boolean) -> Unit = {},
    onDismiss: () -> Unit,
) {
    // Changing the round restarts the discovery effect. reuseConclusions starts true, so stored
    // verdicts seed the first pass.
    val round = remember { mutableStateOf(ProbeRound(0, true)) }
    // null before discovery finishes and after a refused record; the content shows the fetching
    // text for null.
    val outcome = remember { mutableStateOf<DiscoveryOutcome?>(null) }
    // Reports by model id, grown one entry per finished probe while the list is already on screen.
    val probes = remember { mutableStateOf<Map<String, ProbeReport>>(emptyMap()) }
    // Ids whose report came from a failed probe. They are shown in the list but excluded from the
    // persisted catalog.
    val unattributed = remember { mutableStateOf<Set<String>>(emptySet()) }
    // True only during the discovery call itself; probing individual models shows per-row spinners
    // instead.
    val probing = remember { mutableStateOf(false) }
    // Text of the type-a-model field, cleared when a save is launched.
    val entityModelId = remember { mutableStateOf("") }
    // Reasons a landing or manual save failed, shown under the list or the failure text.
    val manualShortfalls = remember { mutableStateOf<List<String>>(emptyList()) }
    // Bumped after a saved level so the remembered level below is read again.
    val levelIndex = remember { mutableStateOf(0) }
    /** Bumped each time the auto-land writes role selections, so they are read again. */
    val landedSignal = remember { mutableStateOf(0) }
    // Scope for the manual-save coroutine; it is cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // The dispose handler and the effect call through this so they use the newest onProbing
    // without restarting.
    val reportProbing by rememberUpdatedState(onProbing)

    /* Leaving the sheet mid-run must not leave the caller thinking a probe is running. */
    DisposableEffect(Unit) {
        // Without this, closing the sheet mid-probe could leave the caller's probing flag stuck at
        // true, because the effect's finally then calls an outdated callback only if it runs.
        onDispose { reportProbing(false) }
    }

    // Read on every recomposition; its value keys the remembered values below.
    val models = graph.models.all()
    /** Which models have a key at all. */
    val keyed = remember(models, round.value) {
        // Recomputed on each new round, so a key added through configure counts after a refresh.
        models.filter { graph.models.hasSecret(it.id) }.map { it.id }.toSet()
    }
    // SOLVER's selection is preferred over VISION's; the landedSignal key re-reads it after an
    // auto-land or a pick.
    val service = remember(models, landedSignal.value) {
        graph.models.selected(ModelRole.SOLVER) ?: graph.models.selected(ModelRole.VISION)
    }
    // The service the list is about, which may differ from the selected one when none is selected.
    val candidate = remember(models, keyed, service) { pickerService(models, service, keyed) }
    val roleUse = remember(models, candidate, landedSignal.value) {
        modelInUseFor(graph, candidate?.id)
    }
    /** The selected service, kept only when it is the one the picker shows. */
    val ownService = if (service?.id == candidate?.id) service else null
    // Example: SOLVER is on service s1 with model "m", and s1 is the candidate, so "m" is marked
    // current. With no selection, the candidate's own modelId is used.
    val expectedModel = ownService?.modelId ?: candidate?.modelId
    // Only a listed outcome can supply declared levels; a failure leaves claimed empty and hides
    // the level row.
    val known = outcome.value as? DiscoveryOutcome.Listed
    // The current model's declared levels; a model absent from the list has none.
    val claimed = known?.models?.firstOrNull { it.id == expectedModel }?.supportedLevels.orEmpty()
    // hasChosenModel is true only when the candidate is the selected service, so an unselected
    // candidate with levels shows the pick-a-model-first note.
    val section = levelSection(claimed, ownService != null)
    val currentLevel = levelIndex.value
    // Keyed on levelIndex as well, so a saved level is read again from the service.
    val selected = remember(currentLevel, ownService) {
        ownService?.let { reasoningLevelOf(it) }
    }

    // A new candidate or round cancels any running pass; probeOne rethrows the cancellation, so a
    // half-finished probe is not stored as a failure.
    LaunchedEffect(candidate, round.value) {
        val svc = candidate
        // No service means nothing to discover, so earlier results are cleared.
        if (svc == null) {
            outcome.value = null
            probes.value = emptyMap()
            return@LaunchedEffect
        }
        // Both the local flag and the caller's flag are set; the finally block below resets both.
        probing.value = true
        reportProbing(true)
        try {
            // Any other throwable becomes a failed Result; cancellation is rethrown so it is not
            // shown as a discovery failure.
            val listing = try {
                Result.success(graph.discoverModels(svc))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            val found = discoveryOutcome(listing)
            outcome.value = found
            // Dropped right after discovery so the list renders at once, with spinners on rows
            // still awaiting a report.
            probing.value = false
            val listed = (found as? DiscoveryOutcome.Listed)?.models.orEmpty()
            if (listed.isNotEmpty()) {
                /* Seed the verdicts already on file so a re-entry reopens with its
                 * conclusions still shown while confirmation re-runs. */
                val conclusions = if (round.value.reuseConclusions) {
                    // On the first pass and after a failed level save, stored verdicts are reused.
                    // A refresh passes false, so every listed model is probed again.
                    runCatching { graph.models.discovery(svc.id)?.models }.getOrNull().orEmpty()
                } else {
                    emptyList()
                }
                // Replaces the reports wholesale, dropping those from the previous round.
                probes.value = knownVerdicts(listed, conclusions)
                /* Open a discovery run so each verdict can be recorded as it lands. */
                val run = runCatching { graph.models.beginDiscovery(svc.id) }.getOrNull()
                // The models to probe are fixed when the loop starts; reports added during the
                // loop do not change it.
                for (entry in modelsNeedingProbe(listed, probes.value)) {
                    // graph::checkModel is the probe; each result is merged into a new map so the
                    // state change triggers recomposition.
                    val result = probeOne(graph::checkModel, svc, entry.id)
                    probes.value = probes.value + (entry.id to result.report)
                    // A later successful probe of the same id removes it from the unattributed set
                    // again.
                    unattributed.value = if (result.attributed) {
                        unattributed.value - entry.id
                    } else {
                        unattributed.value + entry.id
                    }
                    /* Persist after each probe so a cancelled run keeps what it
                     * already concluded. */
                    if (run != null &&
                        !graph.models.recordDiscovery(
                            run,
                            conclusionsOf(listed, probes.value, unattributed.value),
                        )
                    ) {
                        /* The record was refused: drop the listing and its verdicts. */
                        outcome.value = null
                        // A refused record clears the listing and its reports, so the content
                        // falls back to the fetching text.
                        probes.value = emptyMap()
                        // The return still runs the finally block, resetting both probing flags.
                        return@LaunchedEffect
                    }
                }
                /* Assign roles from the probe results. */
                val landed = autoLandModels(
                    svc,
                    listed,
                    probes.value,
                    roleSelections(graph),
                    landedPerRole(graph, svc.id),
                )
                // Non-empty only when no role holds a selection, so an existing choice is never
                // replaced here.
                if (landed.isNotEmpty()) {
                    // Failure text goes to the reasons shown under the list; success bumps
                    // landedSignal so service and current model are read again.
                    val shortfall = landOn(graph.models, copy, svc, landed, probes.value, listed, unattributed.value)
                    if (shortfall != null) manualShortfalls.value = shortfall
                    else landedSignal.value = landedSignal.value + 1
                }
            }
        } finally {
            // Also runs on cancellation and on the early returns above.
            probing.value = false
            reportProbing(false)
        }
    }
    // Dismissing the sheet leaves composition, which cancels the effect and fires the dispose
    // handler.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // onSelect and onPickLevel use checkNotNull; both are only reachable from the list branch,
        // which renders only when candidate and a Listed outcome exist.
        ModelPickerSheetContent(
            copy = copy,
            config = candidate,
            section = section,
            currentModelId = expectedModel.orEmpty(),
            currentLevel = selected.orEmpty(),
            onDismiss = onDismiss,
            fetching = probing,
            outcomeState = outcome,
            reportsState = probes,
            reasonsState = manualShortfalls,
            roundState = round,
            manualModelState = entityModelId,
            onSelect = { model, report ->
                applyModelToRoles(graph, copy, checkNotNull(candidate), checkNotNull(outcome.value), {
                    // Bumping before dismissal re-reads the selection if the sheet stays composed.
                    landedSignal.value = landedSignal.value + 1
                    onDismiss()
                }, probes, unattributed, manualShortfalls, model, report)
            },
            onPickLevel = { picked -> saveReasoningLevel(this, graph, checkNotNull(candidate), levelIndex, round, picked) },
            onSaveManualModel = {
                saveManualModel(checkNotNull(candidate), scope, entityModelId, graph, copy, round, manualShortfalls, unattributed, probes)
            },
            onConfigure = onConfigure,
        )
    }
}

/**
 * Body of the model picker bottom sheet: title and cost note, the discovery result (model list,
 * failure with an optional manual model id, or a fetching note), then the refresh / configure actions.
 * The configure action is shown only when [onConfigure] is non-null; it closes the sheet first.
 */
@Composable
private fun ColumnScope.ModelPickerSheetContent(
    copy: UiCopy,
    config: ModelConfig?,
    section: LevelSection,
    currentModelId: String,
    currentLevel: String,
    onDismiss: () -> Unit,
    fetching: MutableState<Boolean>,
    outcomeState: MutableState<DiscoveryOutcome?>,
    reportsState: MutableState<Map<String, ProbeReport>>,
    reasonsState: MutableState<List<String>>,
    roundState: MutableState<ProbeRound>,
    manualModelState: MutableState<String>,
    onSelect: (DiscoveredModel, ProbeReport) -> Unit,
    onPickLevel: ColumnScope.(String) -> Unit,
    onSaveManualModel: () -> Unit,
    onConfigure: (() -> Unit)?,
) {
    // verticalScroll lets a long model list scroll inside the sheet.
    val sheetModifier = Modifier
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(start = 20.dp, end = 20.dp, bottom = 28.dp)
        .testTag("model-picker")
    Column(sheetModifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text = copy.get("model.picker.title"), style = MaterialTheme.typography.titleLarge)
        Text(text = copy.get("model.picker.cost"), style = MaterialTheme.typography.bodySmall)
        // The branch order matters: no service first, then the discovery fetch, then the outcome.
        if (config == null) {
            Text(text = copy.get("model.picker.noService"), modifier = Modifier.testTag("model-picker-empty"))
        } else if (fetching.value) {
            Text(text = copy.get("model.picker.fetching"))
        } else {
            when (val outcome = outcomeState.value) {
                is DiscoveryOutcome.Listed -> {
                    // Not keyed: the lambda reads roundState.value when clicked, so each tap bumps
                    // the id from its current value (id 3 becomes 4). Probing again tests every
                    // listed model afresh instead of reusing stored conclusions.
                    val onRefresh = remember {
                        { roundState.value = ProbeRound(roundState.value.id + 1, reuseConclusions = false) }
                    }
                    // The trailing lambda forwards level picks to onPickLevel, which runs with
                    // this ColumnScope as receiver.
                    ProbedModelList(
                        copy,
                        config.label,
                        outcome.models,
                        reportsState.value,
                        currentModelId,
                        reasonsState.value,
                        section,
                        currentLevel,
                        onSelect,
                        onRefresh,
                    ) { onPickLevel(it) }
                }
                is DiscoveryOutcome.Failed -> {
                    // Only the plain-language message is shown, never the raw code.
                    Text(
                        text = discoveryFailureMessage(copy, outcome.code),
                        color = MaterialTheme.colorScheme.error,
                    )
                    // Shown above the manual field so a failed typed model explains itself.
                    ManualProbeReasons(reasonsState.value)
                    // Only a missing or unreadable list offers typing; auth or network failures do
                    // not.
                    if (offersManualModel(outcome.code)) {
                        val manualModifier = Modifier.fillMaxWidth().testTag("model-picker-manual-model")
                        OutlinedTextField(
                            value = manualModelState.value,
                            onValueChange = { manualModelState.value = it },
                            modifier = manualModifier,
                            label = { Text(text = copy.get("model.picker.manualModel")) },
                            singleLine = true,
                        )
                        // Enabled only once the trimmed text is non-empty, matching the early
                        // return in saveManualModel.
                        val canSave = manualModelEdit(config, manualModelState.value) != null
                        TextButton(
                            onClick = onSaveManualModel,
                            modifier = Modifier.testTag("model-picker-manual-save"),
                            enabled = canSave,
                        ) { Text(text = copy.get("model.settings.saveAndTest")) }
                    }
                }
                // Covers the moment between the fetch ending and the outcome arriving, and a
                // refused record.
                null -> Text(text = copy.get("model.picker.fetching"))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Refreshing needs a service to discover against.
            if (config != null) {
                // The action-row refresh starts a new round that probes every listed model afresh.
                val onForceRefresh = remember {
                    { roundState.value = ProbeRound(roundState.value.id + 1, reuseConclusions = false) }
                }
                TextButton(
                    onClick = onForceRefresh,
                    modifier = Modifier.testTag("model-picker-refresh"),
                ) { Text(text = copy.get("model.picker.refresh")) }
            }
            // A null onConfigure hides this button entirely.
            onConfigure?.let { configure ->
                val onConfigureClicked = remember(onDismiss, configure) {
                    {
                        // The sheet closes before configure runs.
                        onDismiss()
                        configure()
                    }
                }
                TextButton(
                    onClick = onConfigureClicked,
                    modifier = Modifier.testTag("model-picker-configure"),
                ) { Text(text = copy.get("model.picker.configure")) }
            }
        }
    }
}

/** 把选中的模型落到它可用的每个角色上；落不下时把原因留给列表显示。 */
private fun applyModelToRoles(graph: AppGraph, copy: UiCopy, config: ModelConfig, outcome: DiscoveryOutcome, onPicked: () -> Unit, probes: MutableState<Map<String, ProbeReport>>, unattributed: MutableState<Set<String>>, landingReasons: MutableState<List<String>>, model: DiscoveredModel, report: ProbeReport) {
    // Every role the report serves gets the same model id; for example, a report usable for both
    // roles lands the model on both.
    val landings = ModelRole.entries.filter { role -> forRole(report, role).usable }.associateWith { model.id }
    // The cast throws for a failed outcome, but rows only exist in the listed branch.
    val reasons = landOn(graph.models, copy, config, landings, probes.value, (outcome as DiscoveryOutcome.Listed).models, unattributed.value)
    // On success the sheet closes; otherwise the reasons stay visible under the list.
    if (reasons == null) onPicked() else landingReasons.value = reasons
}

/** 写入推理级别：写成了就推进计数，没写成就记日志并开新一轮。 */
private fun saveReasoningLevel(scope: ColumnScope, graph: AppGraph, config: ModelConfig, levelRevision: MutableState<Int>, round: MutableState<ProbeRound>, picked: String) {
    // saved is true only when the call returns true; a thrown error is logged and counts as false.
    val saved = runCatching { graph.models.setReasoningLevel(config.id, picked) }.onFailure { Log.w("ModelLevel", "级别没写进去：$picked", it) }.getOrNull() == true
    // Success bumps the counter so the chosen chip updates; failure starts a new round that reuses
    // stored verdicts, rediscovering without reprobing known models.
    if (saved) levelRevision.value = levelRevision.value + 1 else round.value = ProbeRound(round.value.id + 1, true)
}

/** 手填的模型 id 能用就清空输入框，再在后台保存。 */
private fun saveManualModel(config: ModelConfig, scope: CoroutineScope, manualText: MutableState<String>, graph: AppGraph, copy: UiCopy, round: MutableState<ProbeRound>, landingReasons: MutableState<List<String>>, unattributed: MutableState<Set<String>>, probes: MutableState<Map<String, ProbeReport>>) {
    // Blank input returns here and keeps the field as it is.
    val edited = manualModelEdit(config, manualText.value) ?: return
    // The field clears before the background work starts, so a second tap has nothing to save.
    manualText.value = ""
    // Runs in the composition's scope, so closing the sheet cancels it.
    scope.launch { modelPickerProbe(graph, config, edited, copy, probes, unattributed, landingReasons, round) }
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
    // Rows with no report yet stay listed with a spinner; rows whose report fails every role are
    // hidden.
    usable.forEach { model ->
        val report = probes[model.id]
        // The click lambda ignores taps while the report is null; ModelRow also disables clicking
        // then.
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
    // For example, two failing models that both report network errors show one network line.
    val reasons = (failing.flatMap { probeFailureMessages(copy, it.error) } + extraReasons).distinct()
    // The same test tag as ManualProbeReasons, but the two sit in different outcome branches, so
    // only one appears.
    if (reasons.isNotEmpty()) {
        Column(modifier = Modifier.testTag("model-picker-reasons"), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            reasons.forEach { Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }
    // 全都探过却没有一个能用：给出重新探测的入口。
    if (usable.isEmpty() && models.all { probes[it.id] != null }) {
        // Shown only when every model has a report and none passes; while any is still probing, it
        // stays hidden.
        Text(text = copy.get("model.picker.empty"))
        TextButton(onClick = onProbeAgain, modifier = Modifier.testTag("model-picker-probe-again")) { Text(text = copy.get("model.picker.probeAgain")) }
    }
    // The level row comes last and decides for itself whether to render.
    ReasoningLevelRow(copy, level, currentLevel, onPickLevel)
}

/**
 * Reasoning-level row directly under the Model chip.
 *
 * Contract:
 *  - [section] == Hidden: no row rendered.
 *  - [section] == PickModelFirst: show "select a model first" empty state.
 *  - [section] == Offered: render the chip row; clicking a chip calls [onPick]
 *    with that level.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ReasoningLevelRow(
    copy: UiCopy,
    section: LevelSection,
    current: String,
    onPick: (String) -> Unit,
) {
    // Hidden returns before the divider, so no empty gap is drawn.
    if (section is LevelSection.Hidden) return
    HorizontalDivider(Modifier.padding(top = 8.dp))
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("model-level-section"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Hidden is already handled by the early return above.
        when (section) {
            is LevelSection.Offered -> {
                Text(copy.get("model.level.title"), style = MaterialTheme.typography.titleSmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip is marked selected only on an exact match with current, so an empty
                    // current leaves every chip unselected.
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
            LevelSection.Hidden -> Unit
        }
    }
}

/**
 * Lists the reasons left by a failed manual save or landing; with none, nothing is drawn.
 */
@Composable
private fun ManualProbeReasons(reasons: List<String>) {
    // Nothing to show keeps the failure branch free of an empty column.
    if (reasons.isEmpty()) return
    Column(
        modifier = Modifier.testTag("model-picker-reasons"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // One error-colored line per reason, in the order given.
        reasons.forEach { line ->
            Text(
                line,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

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
    // The whole item is clickable only once a report exists, matching the spinner state.
    ListItem(
        supportingContent = {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // This is the service label, the config's label that ProbedModelList passes in.
                Text(serviceLabel)
                // Image input here is what the service declares, shown separately from the probed
                // image badge.
                if ("image" in model.inputModalities) {
                    Text(
                        copy.get("model.picker.declaresImage"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // No report yet means the probe is still pending or running for this model.
                if (report == null) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // A small spinner sits beside the probing note on the row.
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
                        // Each badge is dimmed when its capability failed, so failed checks are
                        // still listed.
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
                // The tag carries the model id so each row's current marker can be found on its
                // own.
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
