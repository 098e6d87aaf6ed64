/*
 * Grant request: phone defaults to null, while expires_at must be passed, even as null.
 */
package cn.pririvo.aitutor.service.generated

data class OperationsGrantRequest(
    val account_id: String,
    val phone: String? = null,
    val key: String,
    val amount: String,
    val reason: String,
    val evidence: String,
    val expires_at: String?,
)
