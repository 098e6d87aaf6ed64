/*
 * Holds a single non-null body string as an immutable value.
 */
package cn.pririvo.aitutor.service.generated

data class ReplyInput(
    val body: String,
)
