/*
 * Describes a provider by id, name, protocol, base URL and creation fields.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsProvider(
    val id: String,
    val name: String,
    val protocol: String,
    val base_url: String,
    val created_by: String,
    val created_at: String
)
