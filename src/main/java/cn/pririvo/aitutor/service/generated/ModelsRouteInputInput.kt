/*
 * Has the same single config_id shape as ModelsRouteInput, but is a separate type.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsRouteInputInput(
    val config_id: String,
)
