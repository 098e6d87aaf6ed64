/*
 * Has the same three fields as ControlsInput, yet the two types aren't interchangeable.
 */
package cn.pririvo.aitutor.service.generated

data class ControlsInputInput(
    val enabled: Boolean,
    val expected_version: String,
    val reason: String
)
