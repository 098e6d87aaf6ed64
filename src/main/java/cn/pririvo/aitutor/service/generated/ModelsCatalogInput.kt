/*
 * Immutable record of one provider's model and token limits; both image fields default to null.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsCatalogInput(
    val provider_id: String,
    val model: String,
    val context_tokens: Long,
    val max_output_tokens: Long,
    val image_profile: String? = null,
    val image_tokens_upper: Long? = null,
)
