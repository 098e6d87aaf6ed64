/*
 * Has the same four required strings as ModelsProviderInput, but Kotlin treats the two as separate
 * types that cannot stand in for each other.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsProviderInputInput(
    val name: String,
    val protocol: String,
    val base_url: String,
    val api_key: String,
)
