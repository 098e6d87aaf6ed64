package cn.pririvo.aitutor.service.generated

/**
 * Holds one stage string, the only field compared for equality.
 */
data class SSEProgress(
    val stage: String,
)
