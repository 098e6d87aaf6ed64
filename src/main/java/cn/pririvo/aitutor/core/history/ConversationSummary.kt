package cn.pririvo.aitutor.core.history

/** A stored task surfaced as one row in the history. */
data class ConversationSummary(
    val taskId: String,
    val title: String,
    val subjectId: String?,
    val status: String,
    val createdAt: String,
    val knowledgeCount: Int,
)
