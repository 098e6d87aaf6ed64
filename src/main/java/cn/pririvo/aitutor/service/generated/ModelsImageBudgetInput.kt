/*
 * Holds an optional image profile and image token upper bound, both defaulting to null.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsImageBudgetInput(
    val image_profile: String? = null,
    val image_tokens_upper: Long? = null
)
