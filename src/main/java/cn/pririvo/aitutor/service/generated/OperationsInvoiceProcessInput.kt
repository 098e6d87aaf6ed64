/*
 * Processing input requiring only state; reason and private_reference default to null.
 */
package cn.pririvo.aitutor.service.generated

data class OperationsInvoiceProcessInput(
    val state: String,
    val reason: String? = null,
    val private_reference: String? = null,
)
