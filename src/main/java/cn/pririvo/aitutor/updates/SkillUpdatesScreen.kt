/*
 * Renders a Compose screen for managing skill versions. It lets the user configure an update
 * source through a switch and an address, check that source for offers, import a local archive,
 * activate an installed version, roll back and collect garbage. Every action goes through
 * runAction, which allows only one job at a time through the busy flag, shows the returned string
 * as the notice and then reloads the installed list and active version through refresh. The edited
 * settings are kept apart from the last saved settings, so that Check works only on a source that
 * has been saved.
 */
package cn.pririvo.aitutor.updates

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.updates.UpdateOffer
import cn.pririvo.aitutor.navigation.ScreenChrome
import cn.pririvo.aitutor.navigation.ScreenTitle
import cn.pririvo.aitutor.skill.api.SkillRef
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SkillUpdatesScreen(graph: AppGraph, onBack: () -> Unit) {
    val copy = graph.uiCopy
    val context = LocalContext.current
    val store = graph.updateSettings
    // rememberSaveable keeps the edited switch value across configuration changes; the first value
    // comes from the store key "enabled", defaulting to false.
    val enabledState = rememberSaveable { mutableStateOf(store.getBoolean("enabled", false)) }
    var enabled by enabledState
    val addressState = rememberSaveable {
        // A null from the store becomes an empty string, so address is never null.
        mutableStateOf(store.getString("address", "") ?: "")
    }
    var address by addressState
    // The saved copies use plain remember and hold what was last written to the store; comparing
    // them with the edit buffers controls the Check button.
    val savedAddressState = remember { mutableStateOf(store.getString("address", "") ?: "") }
    val savedAddress by savedAddressState
    val savedEnabledState = remember { mutableStateOf(store.getBoolean("enabled", false)) }
    val savedEnabled by savedEnabledState
    // busy and notice are not saveable, so they start out false and empty again when the screen is
    // recreated.
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf("") }
    val offersState = remember { mutableStateOf(listOf<UpdateOffer>()) }
    var offers by offersState
    var installed by remember { mutableStateOf(listOf<SkillRef>()) }
    var active by remember { mutableStateOf<SkillRef?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on graph, so the installed list loads once when the screen enters composition and
    // again only if a different graph is passed in.
    LaunchedEffect(graph) { refresh(graph) { items, now -> installed = items; active = now } }
    // OpenDocument hands back null when the picker is cancelled, and only a non-null uri starts an
    // import.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) runAction(scope, { busy }, { busy = it }, copy, { notice = it }, graph, { items, now -> installed = items; active = now }) {
            installLocalAndReport(copy, context, uri, graph)
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenChrome(copy.get("updates.title"), onBack = onBack)
        ScreenTitle(copy.get("updates.title"), null)
        // Falls back to the no-version text while active is null, either before the first refresh
        // or after active() threw.
        Text(copy.format("updates.currentVersion", "name" to (active?.version ?: copy.get("updates.noVersion"))))
        Text(copy.get("updates.intro"))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(
                enabled,
                { enabled = it; offers = emptyList() },
                Modifier.semantics { contentDescription = copy.get("updates.source.enable") },
                enabled = !busy,
            )
            Text(copy.get("updates.source.enable"))
        }
        OutlinedTextField(
            address,
            { address = it; offers = emptyList() },
            Modifier.fillMaxWidth().testTag("skill-source"),
            enabled = !busy,
            label = { Text(copy.get("updates.source.address")) },
        )
        OutlinedButton(
            {
                runAction(scope, { busy }, { busy = it }, copy, { notice = it }, graph, { items, now -> installed = items; active = now }) {
                    // The MutableState holders are passed instead of their values.
                    saveSettings(copy, store, addressState, enabledState, savedAddressState, savedEnabledState, offersState)
                }
            },
            enabled = !busy,
        ) { Text(copy.get("updates.source.save")) }
        Button(
            {
                runAction(scope, { busy }, { busy = it }, copy, { notice = it }, graph, { items, now -> installed = items; active = now }) {
                    checkSourceAndReport(copy, graph, savedAddressState, offersState)
                }
            },
            enabled = !busy && enabled && savedEnabled && address == savedAddress && address.isNotBlank(),
        ) { Text(copy.get("updates.check")) }
        OutlinedButton(
            { importer.launch(arrayOf("application/zip", "application/octet-stream")) },
            enabled = !busy,
        ) { Text(copy.get("updates.import")) }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (notice.isNotEmpty()) Text(notice)
        offers.forEach { offer ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text("${offer.id} ${offer.version}")
                    // Blank release notes are replaced by the localized none text.
                    Text(offer.releaseNotes.ifBlank { copy.get("updates.notes.none") })
                    Text(copy.format("updates.offer.size", "n" to offer.size.toString()))
                    Button(
                        {
                            runAction(scope, { busy }, { busy = it }, copy, { notice = it }, graph, { items, now -> installed = items; active = now }) {
                                installUpdate(copy, graph, offer)
                            }
                        },
                        enabled = !busy,
                    ) { Text(copy.format("updates.offer.install", "name" to offer.version)) }
                }
            }
        }
        Text(copy.get("updates.installed"), style = MaterialTheme.typography.titleMedium)
        installed.forEach { ref ->
            OutlinedButton(
                {
                    runAction(scope, { busy }, { busy = it }, copy, { notice = it }, graph, { items, now -> installed = items; active = now }) {
                        activateSkill(copy, ref, graph)
                    }
                },
                enabled = !busy && ref != active,
            ) {
                // The label key is chosen by comparing SkillRef equality with active.
                Text(copy.format(if (ref == active) "updates.versionRow.active" else "updates.versionRow.activate", "name" to ref.version))
            }
        }
        OutlinedButton(
            {
                runAction(scope, { busy }, { busy = it }, copy, { notice = it }, graph, { items, now -> installed = items; active = now }) {
                    rollbackSkill(copy, graph)
                }
            },
            enabled = !busy,
        ) { Text(copy.get("updates.rollback")) }
        OutlinedButton(
            {
                runAction(scope, { busy }, { busy = it }, copy, { notice = it }, graph, { items, now -> installed = items; active = now }) {
                    collectGarbage(copy, graph)
                }
            },
            enabled = !busy,
        ) { Text(copy.get("updates.gc")) }
    }
}

// Loads the installed versions and the active one off the main thread, then publishes them.
private suspend fun refresh(
    graph: AppGraph,
    emit: (List<SkillRef>, SkillRef?) -> Unit,
) {
    // Only active() is wrapped in runCatching, so a failing active() yields null while a failing
    // installed() propagates to the caller.
    val (items, now) = withContext(Dispatchers.IO) {
        graph.skillUpdates.installed() to runCatching { graph.skillUpdates.active() }.getOrNull()
    }
    // emit runs back on the caller's context after the IO work, so the state writes happen outside
    // Dispatchers.IO.
    emit(items, now)
}

// Runs one action at a time: its result becomes the notice, then the installed list is reloaded.
private fun runAction(
    scope: CoroutineScope,
    busy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    copy: UiCopy,
    setNotice: (String) -> Unit,
    graph: AppGraph,
    setState: (List<SkillRef>, SkillRef?) -> Unit,
    block: suspend () -> String,
) {
    // Reads busy through the lambda, so a second tap while a job runs is ignored.
    if (busy()) return
    // busy is set synchronously before launch, so a call made right after this one already sees it
    // as true.
    setBusy(true)
    scope.launch {
        try {
            // If block throws, the notice keeps its previous text and refresh is skipped. If
            // refresh itself throws, the success notice just set is replaced by the failure text.
            setNotice(block())
            refresh(graph, setState)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the composition cancels the job quietly
            // instead of showing the failure notice.
            throw e
        } catch (e: Exception) {
            setNotice(copy.get("updates.notice.failed"))
        } finally {
            // Runs on success, failure and cancellation alike, so the controls are always
            // re-enabled.
            setBusy(false)
        }
    }
}
