/*
 * Bundles the workspace, subject, scope and question count of an exam request.
 */
package cn.pririvo.aitutor.core.exam

data class ExamRequest(
    val workspaceId: String,
    val subjectId: String,
    val scope: ExamScope,
    val questionCount: Int,
)
