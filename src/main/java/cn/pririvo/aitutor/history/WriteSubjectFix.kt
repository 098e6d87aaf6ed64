/*
 * Applies a subject correction to a past conversation, choosing the path by how many specialists
 * for the catalog's stage teach that subject.
 */
package cn.pririvo.aitutor.history

import androidx.compose.runtime.MutableState

import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.history.ConversationSummary
import cn.pririvo.aitutor.skill.api.TaskKey
import cn.pririvo.aitutor.skill.packages.SpecialistProfile

/**
 * 多位候选老师时交由用户选择，只有一位时直接选定，没有时保存科目矫正。
 * @return 只有一位候选老师时返回选定后的任务号，否则为 `null`
 */
internal suspend fun writeSubjectFix(
    catalog: HistoryNames?,
    summary: ConversationSummary,
    graph: AppGraph,
    workspaceId: String,
    subjectId: String,
    teacherChoices: MutableState<Pair<String, List<SpecialistProfile>>?>,
): Result<String?> = runCatching {
    // A null catalog fails the whole Result, since stage and grade are needed below.
    check(catalog != null) { "教学资源不可用" }
    // Lookup errors are swallowed into an empty list, which falls through to saving a plain
    // correction.
    val candidates = runCatching {
        graph.skills.teaching(TaskKey(workspaceId, summary.taskId), graph.teachingKeys, graph.updateCapabilities)
            .specialists?.available(catalog.stage.name.lowercase())
            .orEmpty()
            .filter { it.subjectId == subjectId }
    }.getOrElse { emptyList() }
    if (candidates.size > 1) {
        // Publishing the task id with its candidates hands the choice to the UI; this call returns
        // null.
        teacherChoices.value = summary.taskId to candidates
        null
    } else if (candidates.size == 1) {
        // Failures here surface as a failed Result.
        graph.teaching(workspaceId)
            .chooseTeacher(summary.taskId, candidates.single().id, false)
            .taskId
    } else {
        saveSubjectCorrection(
            graph.records,
            workspaceId,
            summary.taskId,
            subjectId,
            summary.title,
            catalog.stage,
            catalog.grade,
        )
        null
    }
}
