/*
 * Data class for one model configuration: protocol, base_url, model and api_key must be given,
 * while role and the token and image limits default to null.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsConfigInputInput(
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
