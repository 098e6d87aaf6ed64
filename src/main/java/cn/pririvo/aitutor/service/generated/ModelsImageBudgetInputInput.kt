/*
 * Has the same two optional fields as ModelsImageBudgetInput, each null when not given.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsImageBudgetInputInput(
    val image_profile: String? = null,
    val image_tokens_upper: Long? = null
)
