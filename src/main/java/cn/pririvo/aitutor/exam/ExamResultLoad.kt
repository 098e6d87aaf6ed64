/*
 * Gathers what the exam result screen shows into one ResultLoaded: the stored paper, the session's
 * result, elapsed time and knowledge ids, concept names, and the current review schedule. The
 * paper is loaded first because its subject id picks both the concept catalog and the subject
 * name.
 */
package cn.pririvo.aitutor.exam

import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.exam.ExamService
import cn.pririvo.aitutor.core.review.DueReview
import cn.pririvo.aitutor.learning.subjectDisplayName
import java.time.OffsetDateTime
import java.time.ZoneId

/** Loads a finished paper with its result, concept catalog and current review schedule. */
suspend fun loadExamResult(
    exams: ExamService,
    workspaceId: String,
    examId: String,
    graph: AppGraph,
    session: ExamSession
): ResultLoaded {
    val paper = exams.load(workspaceId, examId)
    // If the grade or catalog lookup throws, the names map is left empty and the result still
    // loads.
    val catalog = runCatching {
        graph.learningCatalog(graph.profiles.currentGrade(workspaceId).stage).concepts(paper.subjectId)
    }
        .getOrDefault(emptyMap())
    val reviewed = graph.records.records(workspaceId).toList()
    // This one timestamp is used both to build the schedule and as ResultLoaded.now, so the two
    // agree.
    val now = OffsetDateTime.now()
    val reviews = DueReview.schedule(workspaceId, graph.records, ZoneId.systemDefault().id, now)
    return ResultLoaded(
        paper = paper,
        result = session.result(),
        knowledge = session.knowledgeIds(),
        names = catalog,
        elapsedSeconds = session.elapsedSecondsForResult(),
        planned = plannedKnowledgeInReview(reviewed, examId, reviews),
        schedule = reviews,
        now = now,
        subjectName = subjectDisplayName(
            graph, paper.subjectId, graph.profiles.currentGrade(workspaceId).stage))
}
