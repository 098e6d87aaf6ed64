/*
 * Runs one settings refresh: discovery decides whether probing happens, the landing outcome picks
 * the status text, and the repository is reread so the edited fields match what was stored.
 */
package cn.pririvo.aitutor.models

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.models.ModelCatalog
import cn.pririvo.aitutor.core.models.ModelConfig
import cn.pririvo.aitutor.core.models.ModelRole
import cn.pririvo.aitutor.core.models.ProbeReport

import java.util.concurrent.CancellationException

/**
 * Discovers the service's models, probes and lands them, and reports the
 * outcome in [message]. Afterwards [busy] is always cleared, the selected
 * config is reloaded from the repository and [refresh] is bumped.
 */
private suspend fun refreshModelSettings(
    discover: suspend (ModelConfig) -> ModelCatalog?,
    config: ModelConfig,
    copy: UiCopy,
    repository: ModelConfigRepository,
    probe: suspend (ModelConfig, ModelRole) -> ProbeReport,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    id: MutableState<String>,
    selected: MutableState<ModelConfig?>,
    model: MutableState<String>,
    parameters: MutableState<String>,
    refresh: MutableIntState,
) {
    try {
        // Any error from discovery other than cancellation becomes null, so a service that throws
        // gets the same summary as one that is unreachable.
        val catalog = try {
            discover(config)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        val models = catalog?.models
        // An empty model list is handled like a missing catalog, and the early return still runs
        // the finally block.
        if (catalog == null || models.isNullOrEmpty()) {
            message.value = connectionSummary(copy, catalog)
            return
        }
        message.value = copy.get("model.probing")
        val outcome = probeAndLand(repository, copy, config, models, probe)
        // A reported failure takes priority over everything else; with no failure, recorded true
        // gives the connection summary and false gives the connection-failed text.
        message.value = outcome.failures?.first()
            ?: if (outcome.recorded) connectionSummary(copy, catalog) else
                copy.get("model.settings.connectionFailed")
    } catch (e: CancellationException) {
        throw e
    } finally {
        busy.value = false
        // If the selected id is no longer stored, the selection and its fields keep their old
        // values.
        repository.all().find { it.id == id.value }?.let {
            selected.value = it
            model.value = it.modelId
            parameters.value = it.parameters.toString()
        }
        refresh.intValue++
    }
}
