/*
 * Invoice record whose fields are all required and non-null; cash_cents and the timestamps are
 * held as strings, and needs_red is the only Boolean.
 */
package cn.pririvo.aitutor.service.generated

data class OperationsInvoice(
    val id: String,
    val account_id: String,
    val order_id: String,
    val title: String,
    val tax_number: String,
    val cash_cents: String,
    val state: String,
    val reason: String,
    val private_reference: String,
    val red_reference: String,
    val processed_by: String,
    val needs_red: Boolean,
    val created_at: String,
    val updated_at: String,
)
