package cn.pririvo.aitutor.models

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.models.DiscoveredModel
import cn.pririvo.aitutor.core.models.ModelConfig
import cn.pririvo.aitutor.core.models.ProbeReport

private enum class ReadinessFilter(val code: String) { ALL("all"), L1("l1_tool"), L2("l2_stream") }

/** What the discovery step resolved to: the listed models, or a failure code. */
private sealed class DiscoveryOutcome {
    data class Listed(val models: List<DiscoveredModel>) : DiscoveryOutcome()
    data class Failed(val code: String) : DiscoveryOutcome()
}

/** Identity of one refresh/discover round; [force] marks a refresh asked for from the sheet's action row. */
private data class ProbeRound(val id: Int, val force: Boolean)

/**
 * Body of the model picker bottom sheet: title and cost note, the discovery result (model list,
 * failure with an optional manual model id, or a fetching note), then the refresh / configure actions.
 * The configure action is shown only when [onConfigure] is non-null; it closes the sheet first.
 */
@Composable
private fun ColumnScope.ModelPickerSheetContent(
    copy: UiCopy,
    config: ModelConfig?,
    query: String,
    section: LevelSection?,
    sectionTitle: String?,
    onDismiss: () -> Unit,
    fetching: MutableState<Boolean>,
    outcomeState: MutableState<DiscoveryOutcome?>,
    reportsState: MutableState<Map<String, ProbeReport>>,
    reasonsState: MutableState<List<String>>,
    roundState: MutableState<ProbeRound>,
    manualModelState: MutableState<String>,
    onSelect: (DiscoveredModel, ProbeReport) -> Unit,
    onProbeManualModel: (String) -> Unit,
    onSaveManualModel: () -> Unit,
    onConfigure: (() -> Unit)?,
) {
    /**
     * The sheet body scrolls, so long model lists and warnings stay reachable within the sheet.
     */
    val sheetModifier = Modifier
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(start = 20.dp, end = 20.dp, bottom = 28.dp)
        .testTag("model-picker")
    Column(sheetModifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text = copy.get("model.picker.title"), style = MaterialTheme.typography.titleLarge)
        Text(text = copy.get("model.picker.cost"), style = MaterialTheme.typography.bodySmall)
        // A missing config takes precedence over the fetching flag and any earlier outcome.
        if (config == null) {
            Text(text = copy.get("model.picker.noService"), modifier = Modifier.testTag("model-picker-empty"))
        } else if (fetching.value) {
            Text(text = copy.get("model.picker.fetching"))
        } else {
            when (val outcome = outcomeState.value) {
                is DiscoveryOutcome.Listed -> {
                    // Not keyed: the lambda reads roundState.value when clicked, so each tap bumps
                    // the id from its current value (id 3 becomes 4). force = false marks this
                    // refresh as coming from inside the list.
                    val onRefresh = remember {
                        { roundState.value = ProbeRound(roundState.value.id + 1, force = false) }
                    }
                    ProbedModelList(
                        copy,
                        config.label,
                        outcome.models,
                        reportsState.value,
                        query,
                        reasonsState.value,
                        section,
                        sectionTitle,
                        onSelect,
                        onRefresh,
                        onProbeManualModel,
                    )
                }
                is DiscoveryOutcome.Failed -> {
                    Text(
                        text = discoveryFailureMessage(copy, outcome.code),
                        color = MaterialTheme.colorScheme.error,
                    )
                    // Probe reasons are listed for every failure, including codes that offer no
                    // manual field. An empty list renders an empty column.
                    ManualProbeReasons(reasonsState.value)
                    if (offersManualModel(outcome.code)) {
                        val manualModifier = Modifier.fillMaxWidth().testTag("model-picker-manual-model")
                        OutlinedTextField(
                            value = manualModelState.value,
                            onValueChange = { manualModelState.value = it },
                            modifier = manualModifier,
                            label = { Text(text = copy.get("model.picker.manualModel")) },
                            singleLine = true,
                        )
                        // Save stays disabled until the trimmed manual id is non-empty and a
                        // config exists.
                        val canSave = manualModelEdit(config, manualModelState.value) != null
                        TextButton(
                            onClick = onSaveManualModel,
                            modifier = Modifier.testTag("model-picker-manual-save"),
                            enabled = canSave,
                        ) { Text(text = copy.get("model.settings.saveAndTest")) }
                    }
                }
                // No outcome yet, meaning the first discovery has not resolved, shows the same
                // note as an active fetch.
                null -> Text(text = copy.get("model.picker.fetching"))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Refreshing needs a config, so the button is hidden when none exists.
            if (config != null) {
                // The action-row refresh starts a new round with force = true, so it can be told
                // apart from the list's own refresh.
                val onForceRefresh = remember {
                    { roundState.value = ProbeRound(roundState.value.id + 1, force = true) }
                }
                TextButton(
                    onClick = onForceRefresh,
                    modifier = Modifier.testTag("model-picker-refresh"),
                ) { Text(text = copy.get("model.picker.refresh")) }
            }
            onConfigure?.let { configure ->
                val onConfigureClicked = remember(onDismiss, configure) {
                    {
                        // The sheet is dismissed before the configure flow starts.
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

/**
 * Any code not listed here falls back to the generic fetch-failed text.
 */
internal fun discoveryFailureMessage(copy: UiCopy, code: String): String = when (code) {
    "MODEL_LIST_UNSUPPORTED" -> copy.get("model.picker.fetchUnavailable")
    "CONFIG_INVALID" -> copy.get("model.picker.fetchFailedAuth")
    "TIMEOUT", "NETWORK_UNREACHABLE" -> copy.get("model.picker.fetchFailedConnect")
    else -> copy.get("model.picker.fetchFailed")
}

/**
 * The manual model field is offered only for these two codes. Timeouts, network errors and unknown
 * codes never get it.
 */
internal fun offersManualModel(code: String): Boolean =
    code == "MODEL_LIST_UNSUPPORTED" || code == "CONFIG_INVALID"

internal fun manualModelEdit(config: ModelConfig?, manualModel: String): ModelConfig? {
    // Surrounding whitespace is dropped, so "  abc " saves as model "abc".
    val model = manualModel.trim()
    // Null when there is no config or the trimmed id is empty (for example "   "). Callers treat
    // null as "nothing to save".
    return config?.copy(model = model)?.takeIf { model.isNotEmpty() }
}

@Composable
private fun ManualProbeReasons(reasons: List<String>) {
    val modifier = Modifier.fillMaxWidth().testTag("model-picker-manual-result")
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        reasons.forEach { reason -> Text(text = reason) }
    }
}

@Composable
private fun ProbedModelList(
    copy: UiCopy,
    descriptor: String,
    models: List<DiscoveredModel>,
    reports: Map<String, ProbeReport>,
    query: String,
    reasons: List<String>,
    section: LevelSection?,
    sectionTitle: String?,
    onSelect: (DiscoveredModel, ProbeReport) -> Unit,
    onRefresh: () -> Unit,
    onProbeManualModel: (String) -> Unit,
) {
    // Non-null only when rendered in the level-section step: the tier this pick is for and the
    // resolved report lookup the explainer + Pick/Use CTA read.
    val ctx = section?.let { level ->
        val tier = LevelSectionCapabilities.capabilityTier(level)
        // The recommendation is resolved from the full model list and reports, not from the
        // query-filtered rows.
        val resolved = resolveSectionRecommendation(level, models, reports)
        SectionCtx(level, tier, resolved)
    }
    // Label each model with the display token of its probe verdict.
    val labels = models.associateWith { m -> ProbeVerdict.discovered(m, reports[m.id]).displayToken }
    // The query filters which rows appear. Labels come from every model's probe verdict, and a
    // model with no report gets reports[m.id] = null.
    val rows = colouredModelRows(models, reports, query = query, discoveredLabels = labels)
    Column(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // In the level-section step: the explainer, plus a one-tap button for the resolved pick above the list.
        ctx?.let { c ->
            ModelSectionExplainer(copy, c.section, c.tier, c.rec)
            val rec = c.rec
            // The one-tap button appears only when a pick was resolved. It passes the pick's own
            // model and report.
            rec.pick?.let { picked ->
                val modifier = Modifier.fillMaxWidth().testTag("model-picker-use-recommended")
                Button(
                    onClick = { onSelect(picked.model, picked.report) },
                    modifier = modifier,
                ) { Text(text = copy.get("model.picker.usePick")) }
            }
        }
        // Without a section title, the generic models title is used.
        val title = sectionTitle ?: copy.get("model.picker.modelsTitle")
        val titleModifier = Modifier.testTag("model-picker-models-title")
        Text(text = title, style = MaterialTheme.typography.labelLarge, modifier = titleModifier)
        val headerModifier = Modifier.fillMaxWidth().testTag("model-picker-label")
        Row(headerModifier) {
            val providerText = copy.get("model.picker.provider")
            val providerModifier = Modifier.weight(1f)
            Text(text = providerText, modifier = providerModifier)
            Text(text = descriptor)
        }
        reasons.forEach { reason -> Text(text = reason) }
        val filterModifier = Modifier.fillMaxWidth().testTag("model-picker-filter")
        Row(filterModifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A2 nudge, shown only in the level-section step.
            val a2Nudge = ctx?.let { c -> ProbeBarCopy.a2Nudge(c.tier, copy) }
            a2Nudge?.let { tip ->
                val tipModifier = Modifier.fillMaxWidth().testTag("level-nudge-a2")
                Text(text = tip, modifier = tipModifier, style = MaterialTheme.typography.bodySmall)
            }
            val refreshLabel = copy.get("model.picker.refresh")
            val refreshModifier = Modifier.testTag("model-picker-refresh")
            val onRefreshClicked = { onRefresh() }
            TextButton(onClick = onRefreshClicked, modifier = refreshModifier) {
                Text(text = refreshLabel)
            }
            val readyLabel = copy.get("model.picker.readyOnly")
            // The chip shows as selected whenever any probe report exists for this list.
            val readySelected = reports.isNotEmpty()
            val readyModifier = Modifier.testTag("model-picker-ready-only")
            FilterChip(
                selected = readySelected,
                onClick = { },
                label = { Text(text = readyLabel) },
                modifier = readyModifier,
            )
        }
        rows.forEach { row ->
            val result = row.report?.readinessLevel?.let { level ->
                val key = "model.level.$level"
                copy.get(key)
            } ?: copy.get("model.picker.notProbed")
            // Remembered per row id, so a row whose id changes starts with fresh render state.
            val rowUi = remember(row.id) { ModelPickerRowUi() }
            // The accessibility label joins the row label and result, as in "m1, <result text>".
            // It is rebuilt when either part changes.
            val rowLabel = remember(row.id, row.label, result) { "${row.label}, $result" }
            // Keyed by model id so each row keeps its own state across data updates.
            key(row.id) {
                val rowModifier = Modifier.fillMaxWidth().testTag("model-candidate-${row.id}")
                Button(
                    onClick = { onSelect(row.discovered, row.report!!) },
                    modifier = rowModifier,
                    enabled = row.pickable,
                ) {
                    val effectModifier = Modifier
                        .fillMaxWidth()
                        .testTag("model-candidate-render-${row.id}")
                    Column(effectModifier) {
                        // Glass render effect when supported, otherwise a text fallback; it never calls onSelect.
                        if (row.render.supported && GlassRender.available) {
                            val accentColor = MaterialTheme.colorScheme.primary
                            val nodeLabel = "glass-model-${row.id}"
                            val nodeModifier = Modifier.testTag(nodeLabel)
                            // The effect reads this row's remembered state and the current theme
                            // primary colour at render time.
                            val onRender = { rt: GlassRuntime ->
                                applyModelEffect(rt, row.effectKey, row.render, rowUi.state, accentColor)
                            }
                            GlassRenderNode(modifier = nodeModifier, onRender = onRender)
                        } else {
                            val fallbackEffect = rememberModelEffectFallback(row.effectKey, row.render)
                            val fallbackModifier = Modifier
                                .fillMaxWidth()
                                .testTag("model-fallback-${row.id}")
                            Box(fallbackModifier) {
                                val left = Alignment.CenterStart
                                Text(text = fallbackEffect, modifier = Modifier.align(left))
                            }
                        }
                        val rowBodyModifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp)
                            .semantics { contentDescription = rowLabel }
                        Row(rowBodyModifier) {
                            val leadingModifier = Modifier.weight(1f)
                            Text(text = row.label, modifier = leadingModifier)
                            Text(text = result)
                        }
                    }
                }
            }
        }
    }
}

/** Resolved state for the current level-section step (null outside the level-section flow). */
private data class SectionCtx(
    val section: LevelSection,
    val tier: CapabilityTier,
    val rec: SectionRecommendation,
)

/** The per-section explainer: product bar → class warnings → chrome note (teaching section only). */
@Composable
private fun ModelSectionExplainer(
    copy: UiCopy,
    section: LevelSection,
    tier: CapabilityTier,
    rec: SectionRecommendation,
) {
    /**
     * The product bar text depends on the tier and on whether an A2 choice was persisted for this
     * recommendation.
     */
    val product = ProbeBarCopy.productBar(tier, copy, rec.a2Persisted)
    val sectionModifier = Modifier.fillMaxWidth().testTag("model-picker-explainer")
    Column(sectionModifier) {
        Text(text = product, style = MaterialTheme.typography.bodyMedium)
        // Class warnings for the tier; the runnable section counts as local.
        val warnings = ProbeBarCopy.classWarnings(
            tier, isLocal = section == LevelSection.RUNNABLE, hasRec = rec.pick != null, copy = copy,
        )
        warnings.forEach { w -> Text(text = w, style = MaterialTheme.typography.bodySmall) }
        // Chrome note, shown only for the teaching section.
        if (section == LevelSection.TEACHING) {
            val chrome = copy.get("model.picker.capChromeNote")
            val chromeModifier = Modifier.testTag("model-picker-chrome-note")
            Text(text = chrome, modifier = chromeModifier, style = MaterialTheme.typography.bodySmall)
        }
    }
}
