/*
 * Holds a named on/off switch with its version and last-update details.
 */
package cn.pririvo.aitutor.service.generated

data class ControlsControl(
    val name: String,
    val enabled: Boolean,
    val version: String,
    val updated_at: String,
    val updated_by: String
)
