package cn.pririvo.aitutor.service

/** One task of GET /history; intent is upper case (PROBLEM, REVIEW, EXAM ...). */
data class HistoryTask(
    val id: String,
    val original: String,
    val status: String,
    val createdAt: String,
    val teacherId: String,
    val intent: String,
)
