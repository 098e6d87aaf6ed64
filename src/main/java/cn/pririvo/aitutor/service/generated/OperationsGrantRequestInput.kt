/*
 * Grant input where only amount, reason and evidence are required; the other fields default to
 * null.
 */
package cn.pririvo.aitutor.service.generated

data class OperationsGrantRequestInput(
    val account_id: String? = null,
    val phone: String? = null,
    val key: String? = null,
    val amount: String,
    val reason: String,
    val evidence: String,
    val expires_at: String? = null,
)
