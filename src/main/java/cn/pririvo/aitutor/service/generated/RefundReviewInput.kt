/*
 * Names an account and an approve flag, with a reason that defaults to null.
 */
package cn.pririvo.aitutor.service.generated

data class RefundReviewInput(
    val account_id: String,
    val approve: Boolean,
    val reason: String? = null,
)
