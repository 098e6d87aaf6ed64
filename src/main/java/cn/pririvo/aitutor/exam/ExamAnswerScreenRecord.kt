package cn.pririvo.aitutor.exam

import cn.pririvo.aitutor.core.records.RecordRef

/** 成档写盘：保存答案与开始时间。 */
internal suspend fun examAnswerScreenRecord(
    session: ExamSession,
    next: Map<String, String>,
    start: String,
): RecordRef = session.saveAnswers(next, start)
