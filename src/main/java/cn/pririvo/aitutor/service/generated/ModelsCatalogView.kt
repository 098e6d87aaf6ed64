/*
 * Bundles three lists, each nullable and without a default, so every caller must pass all three.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsCatalogView(
    val configs: List<ModelsModelConfig>?,
    val entries: List<ModelsProviderEntry>?,
    val discoveries: List<ModelsProviderDiscovery>?,
)
