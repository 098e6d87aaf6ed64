/*
 * Invoice processing update in which state, reason and private_reference are all required.
 */
package cn.pririvo.aitutor.service.generated

data class OperationsInvoiceProcess(
    val state: String,
    val reason: String,
    val private_reference: String,
)
