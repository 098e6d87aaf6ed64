/*
 * Keeps model configurations in SharedPreferences under prefixed keys, with their probe reports,
 * probe times, landed model ids, discovered catalogs and per-role selections, while secret values
 * live in a separate SecretStore. Each config has a revision counter that guards slow work:
 * beginProbe and beginDiscovery capture the revision in a ticket, and the record methods write
 * only if a freshly built ticket still equals it. save bumps the revision and clears that config's
 * probes, landings, catalog and matching selections before it writes the config. Every public
 * method is synchronized on the instance, so these checks and writes do not interleave within one
 * repository.
 */
package cn.pririvo.aitutor.models

import android.content.SharedPreferences
import cn.pririvo.aitutor.core.models.ModelCatalog
import cn.pririvo.aitutor.core.models.ModelConfig
import cn.pririvo.aitutor.core.models.ModelFailure
import cn.pririvo.aitutor.core.models.ModelRole
import cn.pririvo.aitutor.core.models.ProbeReport
import cn.pririvo.aitutor.core.models.SecretStore
import cn.pririvo.aitutor.core.models.requireDeclaredLevel
import cn.pririvo.aitutor.core.models.usableFor
import cn.pririvo.aitutor.core.models.validateModelConfig
import cn.pririvo.aitutor.core.models.withReasoningLevel
import java.time.OffsetDateTime
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ModelConfigRepository(
    private val prefs: SharedPreferences,
    private val secrets: SecretStore,
) {
    @Synchronized
    @Throws(ModelFailure::class)
    fun save(config: ModelConfig, newSecret: String? = null) {
        // Throws IllegalArgumentException for an id that fails the identity pattern, before
        // anything is read or written.
        identity(config.id)
        validateModelConfig(config)
        if (config.secretAlias.isNotBlank())
            // Several configs may share a blank alias, but a non-blank alias must belong to one
            // config only, because secrets.put would otherwise replace the secret of another
            // config.
            require(all().none { it.id != config.id && it.secretAlias == config.secretAlias }) {
                "Each configuration needs its own credential alias"
            }
        // A new secret can only be stored under a non-blank alias.
        if (newSecret != null) require(config.secretAlias.isNotBlank())
        // Saving an unchanged config without a new secret keeps its probes and selection.
        if (newSecret == null && all().singleOrNull { it.id == config.id } == config) return
        // Invalidate the old revision and its evidence before the secret is replaced.
        val invalidation = prefs.edit().putLong(revisionKey(config.id), revision(config.id) + 1)
        ModelRole.entries.forEach {
            invalidation.remove(probeKey(config.id, it))
                .remove(checkedKey(config.id, it))
                .remove(landedModelKey(config.id, it))
            // A role's selection is cleared only when it points at this config, so other configs
            // stay selected.
            if (prefs.getString(selectedKey(it), null) == config.id) invalidation.remove(selectedKey(it))
        }
        invalidation.remove(modelsKey(config.id))
        // commit writes synchronously and returns false on failure, which check turns into
        // IllegalStateException before the secret or the config is touched.
        check(invalidation.commit()) { "Configuration was not saved" }
        if (newSecret != null) secrets.put(config.secretAlias, newSecret)
        // The config itself is written only after the revision is invalidated and the secret stored.
        check(
            prefs.edit().putString(configKey(config.id), Json.encodeToString(config)).commit()
        ) { "Configuration was not saved" }
    }

    /**
     * Sorting the keys orders configs by id, since every key is "config." plus the id. A stored
     * value that fails to decode makes the call throw.
     */
    @Synchronized
    fun all(): List<ModelConfig> = prefs.all.keys
        .filter { it.startsWith("config.") }
        .sorted()
        .map { Json.decodeFromString(checkNotNull(prefs.getString(it, null))) }

    @Synchronized
    fun beginProbe(id: String): ProbeTicket {
        identity(id)
        // single throws when no config has this id.
        return ProbeTicket(all().single { it.id == id }, revision(id))
    }

    @Synchronized
    fun recordProbe(ticket: ProbeTicket, role: ModelRole, report: ProbeReport): Boolean {
        // The ticket must still match the config's current revision.
        if (runCatching { beginProbe(ticket.config.id) }.getOrNull() != ticket) return false
        // The report's usable flag must match what usableFor derives from the report's text and
        // images for this role.
        require(report.usable == usableFor(role, report.text, report.images))
        val edit = prefs.edit()
            .putString(probeKey(ticket.config.id, role), Json.encodeToString(report))
            .putString(checkedKey(ticket.config.id, role), OffsetDateTime.now().toString())
        // A failed re-probe must not leave a stale but still-selectable old capability.
        if (!report.usable && prefs.getString(selectedKey(role), null) == ticket.config.id)
            edit.remove(selectedKey(role))
        check(edit.commit()) { "Configuration was not saved" }
        return true
    }

    @Synchronized
    fun report(id: String, role: ModelRole): ProbeReport? =
        prefs.getString(probeKey(id, role), null)?.let { Json.decodeFromString(it) }

    @Synchronized
    fun checkedAt(id: String, role: ModelRole): String? = prefs.getString(checkedKey(id, role), null)

    @Synchronized
    fun landedModel(id: String, role: ModelRole): String? = prefs.getString(landedModelKey(id, role), null)

    /** Records the model that answered for [role], if the ticket is still current. */
    @Synchronized
    fun recordLanding(ticket: ProbeTicket, role: ModelRole, modelId: String): Boolean {
        identity(ticket.config.id)
        // A landing is accepted only while the revision captured by the ticket is still current.
        if (runCatching { beginProbe(ticket.config.id) }.getOrNull() != ticket) return false
        check(prefs.edit().putString(landedModelKey(ticket.config.id, role), modelId).commit()) {
            "Configuration was not saved"
        }
        return true
    }

    @Synchronized
    fun select(role: ModelRole, id: String) {
        identity(id)
        // Selection needs a usable probe report for this exact role, so a config probed only for
        // another role is refused.
        require(report(id, role)?.usable == true)
        require(all().any { it.id == id })
        check(prefs.edit().putString(selectedKey(role), id).commit()) { "Configuration was not saved" }
    }

    @Synchronized
    fun selected(role: ModelRole): ModelConfig? {
        // Returns null when nothing is selected, the config is missing, or the role's report is
        // absent or unusable.
        val id = prefs.getString(selectedKey(role), null) ?: return null
        val selected = all().singleOrNull { it.id == id } ?: return null
        if (report(id, role)?.usable != true) return null
        // Use the model that actually answered the probe, if one was recorded.
        return landedModel(id, role)?.let { selected.copy(modelId = it) } ?: selected
    }

    @Synchronized
    fun beginDiscovery(id: String): DiscoveryTicket {
        identity(id)
        // The ticket holds only the id and the revision, not the config.
        return DiscoveryTicket(all().single { it.id == id }.id, revision(id))
    }

    @Synchronized
    fun recordDiscovery(ticket: DiscoveryTicket, catalog: ModelCatalog): Boolean {
        identity(ticket.configId)
        if (runCatching { beginDiscovery(ticket.configId) }.getOrNull() != ticket) return false
        check(prefs.edit().putString(modelsKey(ticket.configId), Json.encodeToString(catalog)).commit()) {
            "Configuration was not saved"
        }
        return true
    }

    @Synchronized
    fun discovery(id: String): ModelCatalog? =
        prefs.getString(modelsKey(id), null)?.let { Json.decodeFromString(it) }

    @Synchronized
    fun setReasoningLevel(id: String, level: String?): Boolean {
        val config = all().singleOrNull { it.id == id } ?: return false
        if (level != null) {
            // Allowed levels come from the catalog entry whose id equals the config's modelId. No
            // catalog, no matching entry, or an empty list gives an empty list and returns false.
            // A null level skips this check and clears the level.
            val levels = discovery(id)?.models?.singleOrNull { it.id == config.modelId }?.supportedLevels.orEmpty()
            if (levels.isEmpty()) return false
            requireDeclaredLevel(level, levels)
        }
        val parameters = withReasoningLevel(config.parameters, config.protocol, level)
        // Unchanged parameters return true without writing.
        if (parameters == config.parameters) return true
        // A reasoning-level change keeps the revision, so existing probes stay valid.
        check(prefs.edit()
            .putString(configKey(id), Json.encodeToString(config.copy(parameters = parameters)))
            .commit()) { "Configuration was not saved" }
        return true
    }

    @Synchronized
    fun maskedSecret(id: String): String? {
        val alias = all().singleOrNull { it.id == id }?.secretAlias?.takeIf { it.isNotBlank() }
            ?: return null
        val value = secrets.get(alias) ?: return null
        // A 16-character value shows its first 3 and last 4 characters around 8 bullets. Any value
        // shorter than 12 shows 8 bullets only, so nothing of it is revealed.
        return if (value.length >= 12) value.take(3) + "•".repeat(8) + value.takeLast(4)
        else "•".repeat(8)
    }

    /** True when a secret is stored under the config's alias. */
    @Synchronized
    fun hasSecret(id: String): Boolean = maskedSecret(id) != null

    /**
     * Serializes the configs as all() returns them. Secret values are never read here, only their
     * aliases inside the configs.
     */
    @Synchronized
    fun exportConfiguration(): String = Json.encodeToString(all())

    private fun revision(id: String) = prefs.getLong(revisionKey(id), 0L)
    private fun configKey(id: String) = "config.$id"
    private fun modelsKey(id: String) = "models.$id"
    /**
     * The role is formatted with its toString, so one key per role holds the selected config id.
     */
    private fun selectedKey(role: ModelRole) = "selected.$role"
    private fun probeKey(id: String, role: ModelRole) = "probe.$id.$role"
    private fun checkedKey(id: String, role: ModelRole) = "checked.$id.$role"
    private fun landedModelKey(id: String, role: ModelRole) = "landed.$id.$role"
    private fun revisionKey(id: String) = "revision.$id"
    /**
     * Ids of 1 to 100 letters, digits, underscores or hyphens. Dots are excluded, so the
     * dot-separated keys cannot be confused with each other.
     */
    private fun identity(id: String) = require(Regex("[A-Za-z0-9_-]{1,100}").matches(id))
}
