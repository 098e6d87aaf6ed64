/*
 * Token limits for one config_id; image_profile and image_tokens_upper default to null when
 * omitted.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsCapabilities(
    val config_id: String,
    val context_tokens: Long,
    val max_output_tokens: Long,
    val image_profile: String? = null,
    val image_tokens_upper: Long? = null
)
