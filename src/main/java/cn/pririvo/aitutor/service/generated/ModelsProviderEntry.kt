/*
 * Ties one config id to its provider, model, capability and price config, all as required strings.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsProviderEntry(
    val config_id: String,
    val provider_id: String,
    val model: String,
    val capability: String,
    val price_config_id: String,
)
