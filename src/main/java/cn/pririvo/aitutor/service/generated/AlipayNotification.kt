/*
 * Immutable record of trade ids, status, amount and signature, each kept as unparsed text.
 */
package cn.pririvo.aitutor.service.generated

data class AlipayNotification(
    val app_id: String,
    val seller_id: String,
    val out_trade_no: String,
    val trade_no: String,
    val trade_status: String,
    val total_amount: String,
    val sign_type: String,
    val sign: String,
)
