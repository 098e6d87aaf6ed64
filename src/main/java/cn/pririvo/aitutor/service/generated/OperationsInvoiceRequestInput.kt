package cn.pririvo.aitutor.service.generated

/**
 * 创建发票申请输入，account_id、tax_number、key 可省略。
 */
data class OperationsInvoiceRequestInput(
    val account_id: String? = null,
    val order_id: String,
    val title: String,
    val tax_number: String? = null,
    val key: String? = null,
)
