package cn.pririvo.aitutor.models

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.models.ModelRole
import cn.pririvo.aitutor.core.models.ProbeReport
import cn.pririvo.aitutor.core.models.reasoningLevelOf
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ModelPickerSheet(
    graph: AppGraph,
    copy: UiCopy,
    onConfigure: () -> Unit,
    onProbing: (Boolean) -> Unit = {},
    onDismiss: () -> Unit,
) {
    // Changing the round re-runs discovery and re-checks which models have keys.
    val round = remember { mutableStateOf(ProbeRound(0, true)) }
    val outcome = remember { mutableStateOf<DiscoveryOutcome?>(null) }
    val probes = remember { mutableStateOf<Map<String, ProbeReport>>(emptyMap()) }
    val unattributed = remember { mutableStateOf<Set<String>>(emptySet()) }
    val probing = remember { mutableStateOf(false) }
    val entityModelId = remember { mutableStateOf("") }
    val manualShortfalls = remember { mutableStateOf<List<String>>(emptyList()) }
    val levelIndex = remember { mutableStateOf(0) }
    /** Bumped each time the auto-land writes role selections, so they are read again. */
    val landedSignal = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // Read through updated state so the dispose hook and the long-running effect call the latest
    // onProbing, not the one captured on first composition.
    val reportProbing by rememberUpdatedState(onProbing)

    /* Leaving the sheet mid-run must not leave the caller thinking a probe is running. */
    DisposableEffect(Unit) {
        // Keyed on Unit, so this runs only when the sheet leaves composition.
        onDispose { reportProbing(false) }
    }

    // Read on every composition, so the remembered values below re-key whenever this list changes.
    val models = graph.models.all()
    /** Which models have a key at all. */
    val keyed = remember(models, round.value) {
        models.filter { graph.models.hasSecret(it.id) }.map { it.id }.toSet()
    }
    val service = remember(models, landedSignal.value) {
        graph.models.selected(ModelRole.SOLVER) ?: graph.models.selected(ModelRole.VISION)
    }
    val candidate = remember(models, keyed, service) { pickerService(models, service, keyed) }
    val roleUse = remember(models, candidate, landedSignal.value) {
        modelInUseFor(graph, candidate?.id)
    }
    /** The selected service, kept only when it is the one the picker shows. */
    val ownService = if (service?.id == candidate?.id) service else null
    // Falls back to the candidate's model id when the selected service is not the one shown.
    val expectedModel = ownService?.modelId ?: candidate?.modelId
    val known = outcome.value as? DiscoveryOutcome.Listed
    // Empty when there is no listing, the listing was blocked, or the expected model is not in it.
    // levelSection then decides what the level area shows.
    val claimed = known?.models?.firstOrNull { it.id == expectedModel }?.supportedLevels.orEmpty()
    val section = levelSection(claimed, ownService != null)
    val currentLevel = levelIndex.value
    // Keyed on the tap counter so the selected level is read again after each change.
    val selected = remember(currentLevel, ownService) {
        ownService?.let { reasoningLevelOf(it) }
    }

    // A new candidate or round cancels any probe loop still running and starts discovery over.
    LaunchedEffect(candidate, round.value) {
        val svc = candidate
        // With nothing to probe, any listing and verdicts from an earlier candidate are cleared.
        if (svc == null) {
            outcome.value = null
            probes.value = emptyMap()
            return@LaunchedEffect
        }
        probing.value = true
        reportProbing(true)
        try {
            val listing = try {
                Result.success(graph.discoverModels(svc))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            val found = discoveryOutcome(listing)
            outcome.value = found
            // Cleared once the listing arrives, before the per-model probes. The chips then
            // replace the spinner and their badges fill in one by one as verdicts land.
            probing.value = false
            val listed = (found as? DiscoveryOutcome.Listed)?.models.orEmpty()
            if (listed.isNotEmpty()) {
                /* Seed the verdicts already on file so a re-entry reopens with its
                 * conclusions still shown while confirmation re-runs. */
                val conclusions = if (round.value.reuseConclusions) {
                    // A failed read of stored conclusions counts as none, so every listed model is
                    // probed afresh.
                    runCatching { graph.models.discovery(svc.id)?.models }.getOrNull().orEmpty()
                } else {
                    emptyList()
                }
                probes.value = knownVerdicts(listed, conclusions)
                /* Open a discovery run so each verdict can be recorded as it lands. */
                val run = runCatching { graph.models.beginDiscovery(svc.id) }.getOrNull()
                for (entry in modelsNeedingProbe(listed, probes.value)) {
                    val result = probeOne(graph::verdict, svc, entry.id)
                    // A new map is assigned each time so the state change is seen and the chip
                    // gets its badge at once.
                    probes.value = probes.value + (entry.id to result.report)
                    // The latest probe decides. An attributed result removes an id that an earlier
                    // probe had marked.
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
                        probes.value = emptyMap()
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
                // A non-null shortfall means the roles could not all be landed and is kept for
                // manual handling. Only a full landing bumps the signal, which makes service and
                // roleUse read the selections again.
                if (landed.isNotEmpty()) {
                    val shortfall = landOn(graph.models, copy, svc, landed, probes.value, listed, unattributed.value)
                    if (shortfall != null) manualShortfalls.value = shortfall
                    else landedSignal.value = landedSignal.value + 1
                }
            }
        } finally {
            // Runs on every exit: normal end, the early return after a refused record, a thrown
            // error, or cancellation. The spinner and the caller's flag are therefore always
            // cleared.
            probing.value = false
            reportProbing(false)
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(copy.models.pickerTitle, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)

            if (candidate == null) {
                /* Nothing is chosen: the sheet says so and offers the way to fix it. */
                Text(
                    copy.models.pickerNoSelection,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The sheet is dismissed before configuration opens, so the two never show
                // together.
                FilledTonalButton(onClick = {
                    onDismiss()
                    onConfigure()
                }) {
                    Text(copy.models.pickerConfigureAction)
                }
                // Stops here, so the discovery, entity and level sections never render without a
                // candidate.
                return@Column
            }

            Text(
                "${candidate.name} · ${candidate.modelId}",
                style = MaterialTheme.typography.labelLarge,
            )
            roleUse?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f))
            Text(copy.models.pickerDiscover, style = MaterialTheme.typography.labelLarge)
            // Probing is tested first, so a stale outcome stays hidden while a new listing is
            // fetched.
            when {
                probing.value -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.padding(end = 8.dp))
                    Text(copy.models.pickerDiscovering, style = MaterialTheme.typography.bodySmall)
                }
                outcome.value is DiscoveryOutcome.Blocked -> Text(
                    discoveryBlockedReason(copy, outcome.value, candidate.kind),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                outcome.value != null -> FlowRow(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (entry in discoveredModels(outcome.value)) {
                        /* Each listed model carries its own probe result. */
                        val report = probes.value[entry.id]
                        // Compared with the candidate's own model id, not expectedModel, so the
                        // highlight does not follow the selected service.
                        val isCurrent = entry.id == candidate.modelId
                        AssistChip(
                            onClick = {},
                            enabled = true,
                            label = {
                                Text(
                                    if (isCurrent) "${entry.id} ·" else entry.id,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            },
                            colors = AssistChipDefaults.assistChipColors(
                                containerColor = if (isCurrent) {
                                    MaterialTheme.colorScheme.primaryContainer
                                } else {
                                    MaterialTheme.colorScheme.surfaceVariant
                                },
                                labelColor = if (isCurrent) {
                                    MaterialTheme.colorScheme.onPrimaryContainer
                                } else {
                                    MaterialTheme.colorScheme.onSurface
                                },
                            ),
                            trailingIcon = if (report != null) {
                                { ProbeReportBadge(report) }
                            } else {
                                null
                            },
                        )
                    }
                }
            }

            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f))
            Text(copy.models.pickerEntityHeader, style = MaterialTheme.typography.labelLarge)
            Text(copy.models.pickerNotFoundHint, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedTextField(
                value = entityModelId.value,
                onValueChange = { entityModelId.value = it },
                label = { Text(copy.models.pickerEntityHeader) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            /* Only a level the service lets the user choose gets a control; otherwise
             * the sheet explains why. */
            Text(copy.models.pickerLevelHeader, style = MaterialTheme.typography.labelLarge)
            when (val mode = section) {
                is LevelSection.Switchable -> {
                    /* Only the claimed levels are offered. */
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        for (level in mode.levels) {
                            AssistChip(
                                onClick = {
                                    if (level != selected) {
                                        // Bumping the counter re-keys the selected level. The
                                        // write itself runs in a coroutine.
                                        levelIndex.value = levelIndex.value + 1
                                        scope.launch { copy.models.reasoningLevel(graph.models, candidate, level) }
                                    }
                                },
                                label = { Text(copy.models.reasoningLevelLabel(level)) },
                                colors = if (level == selected) {
                                    AssistChipDefaults.assistChipColors(
                                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                                        labelColor = MaterialTheme.colorScheme.onPrimaryContainer,
                                    )
                                } else {
                                    AssistChipDefaults.assistChipColors()
                                },
                            )
                        }
                    }
                    Text(copy.models.pickerLevelCaption, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                is LevelSection.AlwaysOn -> Text(
                    copy.models.reasoningAlwaysOn,
                    style = MaterialTheme.typography.bodySmall,
                )
                is LevelSection.NotSwitchable -> Text(
                    copy.models.pickerNotSwitchable,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            TextButton(onClick = { onDismiss(); onConfigure() }) {
                Text(copy.models.pickerConfigureAction)
            }
        }
    }
}
