/*
 * Describes one model configuration: its role, protocol, base URL, model and creation fields.
 */
package cn.pririvo.aitutor.service.generated

/**
 * Only capabilities and verified_at are optional, and secret_configured is a flag, with no secret
 * field here.
 */
data class ModelsModelConfig(
    val capabilities: ModelsCapabilities? = null,
    val id: String,
    val role: String,
    val protocol: String,
    val base_url: String,
    val model: String,
    val secret_configured: Boolean,
    val created_by: String,
    val created_at: String,
    val verified_at: String? = null,
    val usage_known: Boolean
)
