/*
 * Operations totals, where every figure, including cent amounts and counts, is held as text rather
 * than a number.
 */
package cn.pririvo.aitutor.service.generated

data class OperationsOverview(
    val paid_cents: String,
    val refund_cents: String,
    val pending_refund_cents: String,
    val unfulfilled_paid: String,
    val consumed_paid: String,
    val open_tickets: String,
    val open_invoices: String,
)
