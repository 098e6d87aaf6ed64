/*
 * Carries a requested on/off change, the version it expects, and a reason.
 */
package cn.pririvo.aitutor.service.generated

data class ControlsInput(
    val enabled: Boolean,
    val expected_version: String,
    val reason: String
)
