/*
 * Protocol, base_url, model and api_key are required; role, token limits and image settings may be
 * omitted and stay null.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsConfigInput(
    val role: String? = null,
    val protocol: String,
    val base_url: String,
    val model: String,
    val api_key: String,
    val context_tokens: Long? = null,
    val max_output_tokens: Long? = null,
    val image_profile: String? = null,
    val image_tokens_upper: Long? = null,
)
