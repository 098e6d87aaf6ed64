package cn.pririvo.aitutor.exam

import cn.pririvo.aitutor.core.exam.ExamQuestion
import cn.pririvo.aitutor.core.records.RecordRef

/** 确保这道解答题已落档，返回这一题的落点。 */
internal suspend fun examAnswerScreenCaptureRef(
    session: ExamSession,
    question: ExamQuestion,
): RecordRef = session.ensureSolutionQuestion(question)
