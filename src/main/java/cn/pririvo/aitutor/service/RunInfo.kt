/*
 * Run status snapshot; terminal is true for six final statuses, such as completed or failed, and
 * false otherwise.
 */
package cn.pririvo.aitutor.service

data class RunInfo(
    val id: String,
    val status: String,
    val taskId: String = "",
    val teacherId: String = "",
    val errorCode: String = "",
    val taskRevision: Int = 0,
    val intent: String = "",
) {
    val terminal: Boolean
        get() = status in setOf("completed", "completed_free", "cancelled", "needs_clarification", "failed", "rejected")
}
