/*
 * Bundles three strings, id, name and arguments, into one immutable value.
 */
package cn.pririvo.aitutor.service.generated

data class ModelsToolCall(
    val id: String,
    val name: String,
    val arguments: String,
)
