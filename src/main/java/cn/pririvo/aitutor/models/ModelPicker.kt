package cn.pririvo.aitutor.models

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

const val DISCOVERY_UNKNOWN = "UNKNOWN"
const val PROBE_FAILED = "PROBE_FAILED"

internal fun discoveryOutcome(result: Result<ModelCatalog>): DiscoveryOutcome {
    // On success the catalog is read directly. An empty model list still counts as a failure,
    // "NO_LIST", which is one of the codes that opens the type-a-model path.
    val error = result.exceptionOrNull() ?: return result.getOrThrow().let {
        if (it.models.isEmpty()) DiscoveryOutcome.Failed("NO_LIST") else DiscoveryOutcome.Listed(it.models)
    }
    // Any error that is not a DiscoveryFailure carries no code, so it becomes DISCOVERY_UNKNOWN
    // and shows the generic failure text.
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
    // No error string means the check passed, so there is nothing to explain.
    if (error == null) return emptyList()
    // Each ";"-separated part splits at its first "_": "TEXT_SERVICE_UNAVAILABLE" gives category
    // "TEXT" and reason "SERVICE_UNAVAILABLE". A part with no "_" keeps its whole text as the
    // category, misses the set and reads as unknown.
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
    // A selection on any one role blocks landing for every role, not just that role.
    if (ModelRole.entries.any { selected[it] != null }) return emptyMap()
    // For each role, the first usable id wins: the id already landed for that role, then the
    // service's own modelId, then the first usable model in list order. Ids with no report never
    // qualify.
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
private fun landedPerRole(graph: AppGraph, configId: String?): Map<ModelRole, String?> =
    ModelRole.entries.associateWith { graph.models.landedModel(configId, it) }

/** The model the tutor should run on: one typed id, blank meaning none. */
internal fun manualModelEdit(service: ModelConfig, text: String): ModelConfig? {
    // Whitespace-only text counts as blank, and surrounding spaces are stripped, so "  abc  "
    // becomes "abc".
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
    // Duplicates are dropped before the empty check, keeping first-seen order.
    val levels = declared.distinct()
    return when {
        // A service with no declared levels hides the section even before any model is chosen.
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
    // The default is resolved first, and the Keep branch ignores it.
    val default = defaultReasoningLevel(declared, defaultLevel)
    return when {
        // Moving to a different model always resets the level, even when one is already set.
        // Staying on the same model keeps a level that is set.
        previousModelId != landedModelId -> LevelAfterLanding.Set(default)
        currentLevel == null -> LevelAfterLanding.Set(default)
        else -> LevelAfterLanding.Keep
    }
}
