package cn.pririvo.aitutor.core.models

import kotlinx.serialization.Serializable

/**
 * Result of a probe request that classifies an endpoint.
 *
 * - `usable=true`: the endpoint can be used. `text`/`images`/`tools` are the
 *   independently-verified capabilities.
 * - `usable=false`: the endpoint could not be used; `error` may carry the reason.
 *
 * This is not a display string — the capability rows are structured booleans
 * and `evidence` carries the probe facts. The optional `cause` tag marks a
 * probe result that cannot be trusted to reflect this model.
 */
@Serializable
data class ProbeReport(
    val usable: Boolean,
    /** The text dimension of the probe. */
    val text: Boolean,
    val images: Boolean,
    val tools: Boolean,
    val error: String?,
    /** Capability keys that were not measured. */
    val unmeasured: List<String> = emptyList(),
    /** Short human-readable facts from the probe (protocol, http code, excerpt). */
    val evidence: List<String> = emptyList(),
    /**
     * Cause tag for a probe result that cannot be trusted to reflect this
     * model. Null = no override.
     */
    val cause: String? = null,
)
