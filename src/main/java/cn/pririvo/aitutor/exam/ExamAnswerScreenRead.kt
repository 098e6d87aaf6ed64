/*
 * Loads the paper from ExamService, then reads answers, solution submissions, start time and
 * graded state from the session, awaiting each in turn, and packs them into one Loaded.
 */
package cn.pririvo.aitutor.exam

import cn.pririvo.aitutor.core.exam.ExamService

/**
 * 读一次测试页所需的全部异步数据，包成一个 [Loaded]。
 */
internal suspend fun examAnswerScreenRead(
    exams: ExamService,
    workspaceId: String,
    examId: String,
    session: ExamSession,
): Loaded {
    val paper = exams.load(workspaceId, examId)
    val answers = session.answers()
    val solutions = session.solutionSubmissions()
    val start = session.ensureStarted()
    val alreadyGraded = session.result() != null
    // toMutableMap makes new maps, so editing them leaves the session's maps alone.
    return Loaded(paper, answers.toMutableMap(), solutions.toMutableMap(), start, alreadyGraded)
}
