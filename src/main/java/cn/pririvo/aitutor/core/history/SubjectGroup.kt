package cn.pririvo.aitutor.core.history

/** A group of conversations sharing one subject label. */
data class SubjectGroup(
    val subjectIds: List<String?>,
    val label: String,
    val conversations: List<ConversationSummary>,
)
