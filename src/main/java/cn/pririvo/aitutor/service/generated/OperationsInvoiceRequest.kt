/*
 * Invoice request record: unlike the input class, all five fields are required.
 */
package cn.pririvo.aitutor.service.generated

data class OperationsInvoiceRequest(
    val account_id: String,
    val order_id: String,
    val title: String,
    val tax_number: String,
    val key: String,
)
