package cn.pririvo.aitutor.capture

import cn.pririvo.aitutor.core.recognition.SubmissionLinker
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.navigation.readPageData

/** Link a saved submission to the question's task; fails when the question has no task. */
suspend fun linkSavedSubmission(
    linker: SubmissionLinker,
    workspace: String,
    submission: RecordRef,
    question: RecordEnvelope,
): RecordRef = readPageData {
    // checkNotNull throws IllegalStateException when taskId is null, before linker.link runs.
    linker.link(workspace, submission, checkNotNull(question.taskId), question.ref)
}
