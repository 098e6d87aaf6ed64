package cn.pririvo.aitutor.service

/** A privacy request with its parts and retained items. */
data class PrivacyRequest(
    val id: String,
    val kind: String,
    val state: String,
    val stage: String,
    val expiresAt: String,
    val errorCode: String,
    val parts: List<PrivacyPart>,
    val retained: List<String>,
    val requestId: String = id,
) {
    /**
     * Only delete_data or close_account requests block study, until completed or cancelled.
     */
    val blocksStudy get() = kind in setOf("delete_data", "close_account") && state !in setOf("completed", "cancelled")
}
