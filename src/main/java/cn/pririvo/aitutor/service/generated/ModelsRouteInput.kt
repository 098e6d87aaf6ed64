/*
 * Data class carrying one config_id string; equality and hashing use only that string.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsRouteInput(
    val config_id: String,
)
