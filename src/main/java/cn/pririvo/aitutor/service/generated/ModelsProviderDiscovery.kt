/*
 * Holds the model ids found for one provider and when they were synced; a null list and an empty
 * list stay distinct.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsProviderDiscovery(
    val provider_id: String,
    val model_ids: List<String>?,
    val synced_at: String,
)
