/*
 * Holds one account's balance figures as Strings, with no consistency checks applied.
 */
package cn.pririvo.aitutor.service.generated

data class BillingWallet(
    val account_id: String,
    val paid: String,
    val gift: String,
    val available: String,
    val reserved: String,
    val refund_frozen: String
)
