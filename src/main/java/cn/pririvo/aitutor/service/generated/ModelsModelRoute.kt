/*
 * Ties a role to a config id, with an updated_at string.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsModelRoute(
    val role: String,
    val config_id: String,
    val updated_at: String
)
