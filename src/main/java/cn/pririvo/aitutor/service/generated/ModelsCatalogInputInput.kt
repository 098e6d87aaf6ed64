/*
 * Same six fields and null defaults as ModelsCatalogInput, but declared as a separate type.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsCatalogInputInput(
    val provider_id: String,
    val model: String,
    val context_tokens: Long,
    val max_output_tokens: Long,
    val image_profile: String? = null,
    val image_tokens_upper: Long? = null,
)
