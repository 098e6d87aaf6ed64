package cn.pririvo.aitutor.exam

import cn.pririvo.aitutor.core.exam.ExamPaper
import cn.pririvo.aitutor.core.records.RecordRef

/** 出分成档：提交整卷与判分结果。 */
internal suspend fun examAnswerScreenSubmit(
    session: ExamSession,
    paper: ExamPaper,
    result: ExamResult,
): RecordRef = session.submitPaper(paper, result)
