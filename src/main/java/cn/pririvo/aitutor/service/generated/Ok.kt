/*
 * Wraps a single Boolean ok flag in an immutable data class.
 */
package cn.pririvo.aitutor.service.generated

data class Ok(
    val ok: Boolean,
)
