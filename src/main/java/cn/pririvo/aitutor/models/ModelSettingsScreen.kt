/*
 * Shows a screen for choosing a preset model provider or a custom endpoint, editing a draft model
 * config, and saving and testing it. The draft lives in remembered Compose state holders. Choosing
 * a provider row calls applyProvider, which fills every holder from a stored config with the same
 * endpoint and protocol, or else from the preset defaults. Save and test first calls persist,
 * which builds a ModelConfig from the holders, saves it with the typed key and bumps refreshKey. A
 * coroutine then discovers models, records the discovery and both role probes, and sets a status
 * line; sections inside key(refreshKey) blocks re-read the repository after each bump.
 */
package cn.pririvo.aitutor.models

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.copy.LocalUiCopy
import cn.pririvo.aitutor.core.models.ModelCatalog
import cn.pririvo.aitutor.core.models.ModelConfig
import cn.pririvo.aitutor.core.models.ModelFailure
import cn.pririvo.aitutor.core.models.ModelProvider
import cn.pririvo.aitutor.core.models.ModelProviders
import cn.pririvo.aitutor.core.models.ModelRole
import cn.pririvo.aitutor.core.models.ProbeReport
import cn.pririvo.aitutor.core.models.Protocol
import cn.pririvo.aitutor.navigation.ScreenChrome
import cn.pririvo.aitutor.navigation.ScreenTitle
import cn.pririvo.aitutor.ui.UiIcons
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import java.util.UUID

/**
 * The chrome and the title both receive this tag.
 */
const val MODEL_SETTINGS_TITLE_TAG = "model-settings-title"
/**
 * Icon shown inside the key-help button.
 */
val settingsKeyHelpIcon: ImageVector = UiIcons.info

/**
 * discover and probe are suspend calls made only from the save-and-test coroutine; onHelp receives
 * the anchor chosen by helpAnchorFor; copy resolves every visible string by key.
 */
@Composable
fun ModelSettingsScreen(
    repository: ModelConfigRepository,
    discover: suspend (ModelConfig) -> ModelCatalog,
    probe: suspend (ModelConfig, ModelRole) -> ProbeReport,
    onBack: () -> Unit,
    onHelp: (String) -> Unit = {},
    copy: UiCopy = LocalUiCopy.current
) {
    // The save-and-test coroutine is launched in this scope, which is tied to the screen's time in
    // composition.
    val scope = rememberCoroutineScope()
    // Only its changes matter: persist bumps it, the test coroutine bumps it again when it ends,
    // and each bump recreates the key blocks that read the repository.
    val refreshKey = remember { mutableIntStateOf(0) }
    // Null means the custom provider is chosen, so the screen first opens in custom mode with
    // every field visible.
    val provider = remember { mutableStateOf<String?>(null) }
    // The stored config the draft came from; persist reuses its secretAlias so saving again keeps
    // the same alias.
    val loadedConfig = remember { mutableStateOf<ModelConfig?>(null) }
    // A fresh random id makes the draft a new config until applyProvider adopts the id of a stored
    // one.
    val id = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val label = remember { mutableStateOf("") }
    val endpoint = remember { mutableStateOf("") }
    val model = remember { mutableStateOf("") }
    val protocol = remember { mutableStateOf(Protocol.CHAT_COMPLETIONS) }
    val key = remember { mutableStateOf("") }
    val params = remember { mutableStateOf("{}") }
    // Every field edit sets this; persist clears it; applyProvider sets it true only when no
    // stored config matched.
    val testDirty = remember { mutableStateOf(true) }
    // While true, every input, chip and provider row is disabled and the button is off.
    val testing = remember { mutableStateOf(false) }
    // Null shows no status line at the bottom.
    val status = remember { mutableStateOf<String?>(null) }
    // A null result selects custom mode below, with all fields and the params box.
    val selectedProvider = ModelProviders.byId(provider.value.orEmpty())
    // The key and params are not checked; for example label "A", endpoint "" and model "m" leaves
    // the button disabled.
    val saveAndTestEnabled = !testing.value && label.value.isNotBlank() && endpoint.value.isNotBlank() && model.value.isNotBlank()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ScreenChrome(copy.get("model.settings.title"), null, onBack, MODEL_SETTINGS_TITLE_TAG)
        ScreenTitle(copy.get("model.settings.title"), null, MODEL_SETTINGS_TITLE_TAG)
        // Repository-backed sections are re-read whenever a save bumps refreshKey.
        key(refreshKey.intValue) {
            // The hint shows only when no role has a selected config.
            if (ModelRole.entries.none { repository.selected(it) != null }) Text(
                copy.get("model.settings.setupHint"),
                Modifier.testTag("model-setup-hint")
            )
        }
        Text(
            copy.get("model.settings.group.service"),
            style = MaterialTheme.typography.titleSmall
        )
        key(refreshKey.intValue) {
            // configured holds ids of stored configs that have a secret; current holds the ids
            // selected for SOLVER or VISION.
            val all = repository.all()
            val configured =
                all.filter { repository.hasSecret(it.id) }.map { it.id }.toSet()
            val current = listOf(ModelRole.SOLVER, ModelRole.VISION)
                .mapNotNull { repository.selected(it)?.id }.toSet()
            ModelProviders.presets.forEach { preset ->
                val existing = all.firstOrNull {
                    it.endpoint == preset.endpoint && it.protocol == preset.protocol
                }
                // Current takes precedence over configure, which takes precedence over fill-key; a
                // config selected for VISION but without a secret still shows current.
                val statusText = when {
                    existing != null && current.contains(existing.id) -> copy.get("model.settings.status.current")
                    existing != null && configured.contains(existing.id) -> copy.get("model.settings.status.configure")
                    else -> copy.get("model.settings.status.fillKey")
                }
                // Rows are disabled while a test runs, so the draft cannot be swapped mid-test.
                ProviderChoice(
                    preset.label,
                    preset.endpoint,
                    statusText,
                    "model-provider-${preset.id}",
                    !testing.value
                ) {
                    applyProvider(
                        repository,
                        loadedConfig,
                        id,
                        label,
                        endpoint,
                        model,
                        protocol,
                        params,
                        provider,
                        key,
                        testDirty,
                        status,
                        preset
                    )
                }
            }
            // The custom row always shows the configure status, whatever is stored.
            ProviderChoice(
                copy.get("model.settings.custom"),
                copy.get("model.settings.customDetail"),
                copy.get("model.settings.status.configure"),
                "model-provider-custom",
                !testing.value
            ) {
                // Clicking custom while already in custom mode does nothing and keeps the typed
                // draft; from a preset it resets the draft to blank fields with a new id.
                if (provider.value != null) applyProvider(
                    repository,
                    loadedConfig,
                    id,
                    label,
                    endpoint,
                    model,
                    protocol,
                    params,
                    provider,
                    key,
                    testDirty,
                    status,
                    null
                )
            }
        }
        // This is null if the draft id is not stored yet, if no discovery exists, or if any call
        // throws, because runCatching swallows the exception; it is read on every recomposition,
        // outside the key blocks.
        val discoverySize = runCatching {
            repository.all().firstOrNull { it.id == id.value }
                ?.let { repository.discovery(it.id) }?.models?.size
        }.getOrNull()
        // A preset needs the manual model field when it requires an endpoint id, or when discovery
        // found nothing; a null size counts as 0, so an unsaved preset draft also shows the field.
        val manualModeRequired = selectedProvider != null &&
            (selectedProvider.requiresEndpointId || (discoverySize ?: 0) == 0)
        // Custom mode exposes label, endpoint, model id, protocol and params.
        if (selectedProvider == null) {
            OutlinedTextField(
                label.value,
                { label.value = it; testDirty.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !testing.value,
                label = { Text(copy.get("model.settings.displayName")) })
            OutlinedTextField(
                endpoint.value,
                { endpoint.value = it; testDirty.value = true },
                modifier = Modifier.fillMaxWidth().testTag("model-endpoint"),
                enabled = !testing.value,
                label = { Text(copy.get("model.settings.endpoint")) })
            OutlinedTextField(
                model.value,
                { model.value = it; testDirty.value = true },
                modifier = Modifier.fillMaxWidth().testTag("model-manual-model-id"),
                enabled = !testing.value,
                label = { Text(copy.get("model.settings.manualModelId")) })
            // One chip per Protocol entry; only CHAT_COMPLETIONS gets its own label, and every
            // other entry reads "Responses".
            Protocol.entries.forEach { option ->
                FilterChip(
                    protocol.value == option,
                    { protocol.value = option; testDirty.value = true },
                    label = {
                        Text(
                            if (option == Protocol.CHAT_COMPLETIONS) "Chat Completions" else "Responses"
                        )
                    },
                    enabled = !testing.value
                )
            }
        } else if (manualModeRequired) {
            // This field writes the same model holder as the custom field, so the value filled in
            // by applyProvider shows here.
            OutlinedTextField(
                model.value,
                { model.value = it; testDirty.value = true },
                modifier = Modifier.fillMaxWidth().testTag("model-manual-model-id"),
                enabled = !testing.value,
                label = { Text(copy.get("model.settings.manualModelId")) })
        }
        // When manualModeRequired is false for a preset, discoverySize is already non-null and
        // above 0; the null check only lets the count be used as a non-null value.
        if (selectedProvider != null && !manualModeRequired && discoverySize != null) key(refreshKey.intValue) {
            Column(
                Modifier.fillMaxWidth().testTag("model-readonly-row"),
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    copy.get("model.settings.modelRow"),
                    style = MaterialTheme.typography.titleSmall
                )
                // For example, 4 discovered models passes "4" as the n placeholder.
                Text(copy.format("model.settings.modelsFound", "n" to discoverySize.toString()))
                // The current model line appears only if the draft's config is the one selected
                // for a role; SOLVER is checked before VISION.
                listOf(ModelRole.SOLVER, ModelRole.VISION)
                    .mapNotNull { repository.selected(it) }
                    .firstOrNull { it.id == id.value }?.let {
                        Text(
                            copy.format(
                                "model.settings.currentModel",
                                "name" to it.modelId
                            )
                        )
                    }
            }
        }
        // The field always starts empty and is cleared on provider change and after each persist;
        // a stored secret appears only in masked form below.
        OutlinedTextField(
            key.value,
            { key.value = it; testDirty.value = true },
            modifier = Modifier.fillMaxWidth().testTag("model-key"),
            enabled = !testing.value,
            label = { Text(copy.get("model.settings.key")) },
            supportingText = {
                key(refreshKey.intValue) {
                    // It is read inside a key block so the masked text updates after a save stores
                    // a new secret.
                    repository.maskedSecret(id.value)?.let { Text(it) }
                }
            },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
        )
        // The anchor comes from the selected preset, or from the fallback in helpAnchorFor in
        // custom mode.
        TextButton(
            onClick = { onHelp(helpAnchorFor(selectedProvider)) },
            modifier = Modifier.testTag("model-key-help")
        ) {
            Icon(
                settingsKeyHelpIcon,
                null,
                Modifier.testTag("model-key-help-icon")
            )
            Spacer(Modifier.size(8.dp))
            Text(copy.get("model.settings.keyHelp"))
        }
        // Presets never show params; their parameters come from the stored config, or are "{}" as
        // set by applyProvider.
        if (selectedProvider == null) OutlinedTextField(
            params.value,
            { params.value = it; testDirty.value = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !testing.value,
            label = { Text(copy.get("model.settings.customParams")) }
        )
        // persist runs synchronously in the click handler; any exception, including params text
        // that is not a JSON object, only sets saveFailed and starts no test.
        Button(
            onClick = {
                val stored = try {
                    persist(
                        repository,
                        id,
                        label,
                        endpoint,
                        model,
                        protocol,
                        loadedConfig,
                        params,
                        key,
                        testDirty,
                        refreshKey
                    )
                } catch (e: Exception) {
                    // A failed persist leaves testing false and refreshKey unchanged, so the draft
                    // stays editable as typed.
                    null
                }
                if (stored == null) status.value = copy.get("model.settings.saveFailed")
                else {
                    // Setting testing before launch locks the inputs for the whole discovery and
                    // probe run.
                    testing.value = true
                    status.value = copy.get("model.picker.fetching")
                    scope.launch {
                        // A failure in discover, in recording, or in either probe ends in
                        // onFailure with connectionFailed; recordDiscovery runs only after
                        // discover returns.
                        runCatching { discover(stored) }.mapCatching { catalog ->
                            repository.recordDiscovery(repository.beginDiscovery(stored.id), catalog)
                            // Both probes run one after the other, SOLVER first, before either
                            // report is recorded against the ticket taken before them.
                            val ticket = repository.beginProbe(stored.id)
                            // map runs both probes before forEach records anything, so if the
                            // VISION probe throws, the SOLVER report is not recorded either.
                            listOf(ModelRole.SOLVER, ModelRole.VISION).map { it to probe(stored, it) }
                                .forEach { (role, report) -> repository.recordProbe(ticket, role, report) }
                            // The catalog is passed on so onSuccess can judge by its model list.
                            catalog
                        }.onSuccess {
                            // An empty catalog is reported as a failed connection even though
                            // discovery and probes were recorded.
                            status.value =
                                if (it.models.isEmpty()) copy.get("model.settings.connectionFailed") else connectionSummary(
                                    copy,
                                    it
                                )
                        }.onFailure {
                            status.value = copy.get("model.settings.connectionFailed")
                        }
                        // This runs after success and failure alike; the bump makes the provider
                        // statuses, model row and masked key re-read the new discovery and probe
                        // data.
                        testing.value = false; refreshKey.intValue += 1
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().testTag("model-save-and-test"),
            enabled = saveAndTestEnabled
        ) { Text(copy.get("model.settings.saveAndTest")) }
        Text(copy.get("model.settings.cost"), style = MaterialTheme.typography.bodySmall)
        Text(
            copy.get("model.settings.privacy"),
            Modifier.testTag("model-privacy"),
            style = MaterialTheme.typography.bodySmall
        )
        // Shows the last save, fetch or connection result; applyProvider clears it.
        status.value?.let { Text(it) }
        TextButton(
            onClick = { onHelp(helpAnchorFor(selectedProvider)) },
            modifier = Modifier.fillMaxWidth().testTag("model-help")
        ) { Text(copy.get("model.picker.configure")) }
    }
}

/**
 * These accessors only get or set a holder's value; each write is a Compose state write, so
 * readers of that holder recompose.
 */
private fun readRefreshKey(value: MutableIntState): Int = value.intValue

private fun writeRefreshKey(value: MutableIntState, newValue: Int) {
    value.intValue = newValue
}

private fun writeSelectedProviderId(value: MutableState<String?>, newValue: String?) {
    value.value = newValue
}

private fun readLoadedConfig(value: MutableState<ModelConfig?>): ModelConfig? = value.value

private fun writeLoadedConfig(value: MutableState<ModelConfig?>, newValue: ModelConfig?) {
    value.value = newValue
}

private fun readConfigId(value: MutableState<String>): String = value.value

private fun writeConfigId(value: MutableState<String>, newValue: String) {
    value.value = newValue
}

private fun readLabel(value: MutableState<String>): String = value.value

private fun writeLabel(value: MutableState<String>, newValue: String) {
    value.value = newValue
}

private fun readEndpoint(value: MutableState<String>): String = value.value

private fun writeEndpoint(value: MutableState<String>, newValue: String) {
    value.value = newValue
}

private fun readModelId(value: MutableState<String>): String = value.value

private fun writeModelId(value: MutableState<String>, newValue: String) {
    value.value = newValue
}

private fun readProtocol(value: MutableState<Protocol>): Protocol = value.value

private fun writeProtocol(value: MutableState<Protocol>, newValue: Protocol) {
    value.value = newValue
}

private fun readApiKeyDraft(value: MutableState<String>): String = value.value

private fun writeApiKeyDraft(value: MutableState<String>, newValue: String) {
    value.value = newValue
}

private fun readParams(value: MutableState<String>): String = value.value

private fun writeParams(value: MutableState<String>, newValue: String) {
    value.value = newValue
}

private fun writeTestDirty(value: MutableState<Boolean>, newValue: Boolean) {
    value.value = newValue
}

private fun writeStatus(value: MutableState<String?>, newValue: String?) {
    value.value = newValue
}

/**
 * A null preset means custom. The stored-config lookup runs only for presets, so custom always
 * starts with a new UUID, a blank label, endpoint and model, CHAT_COMPLETIONS and "{}". For a
 * preset, stored values take precedence over preset defaults field by field; with no stored match
 * the draft takes the preset's label, endpoint, default model and protocol.
 */
private fun applyProvider(
    repository: ModelConfigRepository,
    loaded: MutableState<ModelConfig?>,
    id: MutableState<String>,
    label: MutableState<String>,
    endpoint: MutableState<String>,
    model: MutableState<String>,
    protocol: MutableState<Protocol>,
    params: MutableState<String>,
    providerId: MutableState<String?>,
    key: MutableState<String>,
    dirty: MutableState<Boolean>,
    status: MutableState<String?>,
    preset: ModelProvider?
) {
    val existing = preset?.let { found ->
        repository.all()
            .firstOrNull { it.endpoint == found.endpoint && it.protocol == found.protocol }
    }
    writeLoadedConfig(loaded, existing)
    writeConfigId(id, existing?.id ?: UUID.randomUUID().toString())
    writeLabel(label, existing?.label ?: preset?.label.orEmpty())
    writeEndpoint(endpoint, existing?.endpoint ?: preset?.endpoint.orEmpty())
    writeModelId(model, existing?.modelId ?: preset?.defaultModel.orEmpty())
    writeProtocol(protocol, existing?.protocol ?: preset?.protocol ?: Protocol.CHAT_COMPLETIONS)
    // The stored parameters object is turned back into JSON text, which persist parses again on
    // save.
    writeParams(params, existing?.parameters?.toString() ?: "{}")
    writeSelectedProviderId(providerId, preset?.id)
    // Only the typed draft is cleared; whatever secret the repository holds is left alone.
    writeApiKeyDraft(key, "")
    // A draft loaded from storage starts clean; a preset with no stored match starts dirty.
    writeTestDirty(dirty, existing == null)
    writeStatus(status, null)
}

/**
 * Builds the config from the holders before any write, so a parse error in params throws before
 * save and leaves the repository and holders unchanged. parseToJsonElement throws on malformed
 * text, and jsonObject throws on valid JSON that is not an object, such as "[]". The caller
 * catches any Exception.
 */
@Throws(ModelFailure::class)
private fun persist(
    repository: ModelConfigRepository,
    id: MutableState<String>,
    label: MutableState<String>,
    endpoint: MutableState<String>,
    model: MutableState<String>,
    protocol: MutableState<Protocol>,
    loaded: MutableState<ModelConfig?>,
    params: MutableState<String>,
    key: MutableState<String>,
    dirty: MutableState<Boolean>,
    refreshKey: MutableIntState
): ModelConfig {
    val stored = ModelConfig(
        id = readConfigId(id),
        label = readLabel(label),
        endpoint = readEndpoint(endpoint).trim(),
        modelId = readModelId(model).trim(),
        protocol = readProtocol(protocol),
        secretAlias = readLoadedConfig(loaded)?.secretAlias ?: "model-${readConfigId(id)}",
        parameters = Json.parseToJsonElement(readParams(params)).jsonObject
    )
    // Only an empty draft becomes null; a whitespace-only key is passed as typed.
    repository.save(stored, readApiKeyDraft(key).ifEmpty { null })
    // Recording the saved config as loaded means a later save keeps the same secretAlias.
    writeLoadedConfig(loaded, stored)
    writeApiKeyDraft(key, "")
    writeTestDirty(dirty, false)
    // The bump happens before the test starts, so the key blocks re-read the repository right
    // after saving.
    writeRefreshKey(refreshKey, readRefreshKey(refreshKey) + 1)
    return stored
}

/**
 * Without a provider, the anchor comes from the preset with a fixed id; checkNotNull throws
 * IllegalStateException if that preset is missing.
 */
fun helpAnchorFor(provider: ModelProvider?): String =
    provider?.helpAnchor ?: checkNotNull(ModelProviders.byId("deepseek")).helpAnchor

/**
 * One clickable provider row; the detail is set in monospace, and clicks are ignored while enabled
 * is false.
 */
@Composable
private fun ProviderChoice(
    label: String,
    detail: String,
    status: String,
    tag: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    ListItem(
        headlineContent = { Text(label) },
        supportingContent = {
            Text(
                detail,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)
            )
        },
        trailingContent = {
            Text(
                status,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
        },
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick)
            .testTag(tag)
    )
}


/**
 * Both a null catalog and an empty model list give connectionFailed; for example, a catalog with 3
 * models gives connectionOk.
 */
fun connectionSummary(copy: UiCopy, discovered: ModelCatalog?): String =
    if (discovered?.models?.isNotEmpty() == true) copy.get("model.settings.connectionOk") else copy.get("model.settings.connectionFailed")
