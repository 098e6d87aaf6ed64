/*
 * Immutable order record holding cash_cents and micro_points as strings, plus its state, an
 * is_test flag, a batch_id and two timestamps.
 */
package cn.pririvo.aitutor.service.generated

data class PaymentsOrder(
    val id: String,
    val account_id: String,
    val product_id: String,
    val title: String,
    val cash_cents: String,
    val micro_points: String,
    val currency: String,
    val state: String,
    val is_test: Boolean,
    val trade_id: String? = null,
    val batch_id: String,
    val created_at: String,
    val updated_at: String
)
