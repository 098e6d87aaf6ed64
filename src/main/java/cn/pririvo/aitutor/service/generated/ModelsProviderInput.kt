/*
 * Carries a provider's name, protocol, base URL and API key as four required plain strings.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsProviderInput(
    val name: String,
    val protocol: String,
    val base_url: String,
    val api_key: String,
)
