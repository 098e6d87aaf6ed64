package cn.pririvo.aitutor.service.generated

/**
 * Holds a required status, while reason, bill id and ticket id default to null.
 */
data class SSEStatus(
    val status: String,
    val reason: String? = null,
    val bill_id: String? = null,
    val ticket_id: String? = null,
)
