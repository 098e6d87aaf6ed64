/*
 * An approve flag plus a reason that defaults to null when omitted.
 */
package cn.pririvo.aitutor.service.generated

data class ReviewInput(
    val approve: Boolean,
    val reason: String? = null,
)
