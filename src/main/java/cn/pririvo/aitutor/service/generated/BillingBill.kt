/*
 * Immutable record linking a bill to account, profile, reservation and delivery ids; amounts,
 * usage and the price snapshot stay unparsed strings.
 */
package cn.pririvo.aitutor.service.generated

data class BillingBill(
    val id: String,
    val account_id: String,
    val profile_id: String,
    val reservation_id: String,
    val delivery_id: String,
    val amount: String,
    val platform_excess: String,
    val reversed: String,
    val price_snapshot: String,
    val usage: String,
    val created_at: String,
)
