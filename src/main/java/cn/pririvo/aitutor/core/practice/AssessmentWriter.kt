/*
 * Grades a submission against its target from a host-verified draft and records the outcome. It
 * then classifies how independently the student answered and appends an assessment record with
 * knowledge-evidence records. save checks, in order, that the sources exist and are uncorrected,
 * that the submission may be graded, that the draft is verified and that a feedback message points
 * to it. Only then does it decode the draft, derive the support status, create any remediation
 * practice and append. Every require throws IllegalArgumentException, so a failed check stops the
 * call before anything is written.
 */
package cn.pririvo.aitutor.core.practice

import cn.pririvo.aitutor.core.library.CorrectionState
import cn.pririvo.aitutor.core.recognition.SubmissionLinker
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.core.records.isAvailableMessage
import cn.pririvo.aitutor.core.tutoring.decodeBlocks
import cn.pririvo.aitutor.core.tutoring.digest
import cn.pririvo.aitutor.core.tutoring.now
import cn.pririvo.aitutor.skill.flows.TeachingDraftCodec
import java.time.OffsetDateTime
import kotlin.comparisons.maxOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AssessmentWriter(private val records: StudyRepository) {
  fun save(
    workspaceId: String,
    taskId: String,
    requestId: String,
    verified: RecordEnvelope,
  ): RecordRef {
    // Fails when AssessmentEvidence finds no target and submission pair for the task.
    val (target, submission) = requireNotNull(AssessmentEvidence.sources(records, workspaceId, taskId))
    val scoped = records.records(workspaceId, false).toList()
    val correction = CorrectionState.affected(scoped)
    // Rejects the save if the target, the submission, the verified draft or any record of this
    // task is affected by a correction.
    require(listOf(target.ref, submission.ref, verified.ref).none { it in correction } && scoped.none { it.taskId == taskId && it.ref in correction }) { "资料已更正，需重新核验" }
    require(SubmissionLinker(records).canGrade(workspaceId, submission.ref, target.ref))
    // The verified draft must belong to this task and request, carry hostVerified true and come
    // from the assessment.feedback prompt.
    require(
      verified.ref.kind == "verified-draft" && verified.taskId == taskId &&
        verified.payload["requestId"] == JsonPrimitive(requestId) &&
        verified.payload["hostVerified"] == JsonPrimitive(true) &&
        verified.payload["promptId"] == JsonPrimitive("assessment.feedback")
    )
    // The draft element is re-serialised to JSON text and decoded. Its data feeds the check, and
    // its sections and practices feed remediation.
    val draft = TeachingDraftCodec.decode(verified.payload.getValue("draft").toString().toByteArray())
    val assessment = AssessmentEvidence.check(target, submission, draft.data)
    // A fresh read of the workspace records. It is used both for the latest-revision view and for
    // finding the attempt and support relations.
    val snapshot = records.records(workspaceId, false).toList()
    // Keeps one envelope per kind and id, the one with the highest revision. With revisions 1, 3
    // and 2 the result is revision 3. On equal revisions the earlier one in the list stays,
    // because the comparison is strict.
    val latest = snapshot
      .groupBy { it.ref.kind to it.ref.id }
      .values
      .map { versions -> versions.reduce { a, b -> if (a.ref.revision < b.ref.revision) b else a } }
    val taskMessages = latest
      .filter {
        it.taskId == taskId && it.ref.kind == "message" && it.isAvailableMessage() && it.payload["promptId"] == JsonPrimitive("assessment.feedback")
      }
    // At least one available feedback message of this task must reference exactly this verified
    // draft ref.
    require(taskMessages.any { it.payload["verifiedDraftRef"] == Json.encodeToJsonElement(verified.ref) })
    val attempt = confirmedAttempt(submission, snapshot)
    // Null when there is no confirmed attempt. beforeAttempt then returns false for everything, so
    // no support is found.
    val attemptAt = attempt?.let { OffsetDateTime.parse(it.createdAt).toInstant() }
    // Support counts only if it was created (and, for messages, viewed) no later than the attempt.
    fun beforeAttempt(envelope: RecordEnvelope): Boolean {
      val got = OffsetDateTime.parse(envelope.createdAt).toInstant()
      val read = if (envelope.ref.kind == "message") {
        envelope.payload["viewedAt"]?.jsonPrimitive?.contentOrNull?.let { OffsetDateTime.parse(it).toInstant() }
      } else {
        null
      }
      // For example, a message created at 10:00 and viewed at 10:05 does not count for an attempt
      // at 10:03. A non-message created at 10:00 does count.
      return attemptAt != null && maxOf(got, read ?: got) <= attemptAt
    }

    // Because && binds tighter than ||, any answer exposure qualifies, but a message qualifies
    // only if it is a displayed teacher message.
    val support = latest.filter { envelope ->
      beforeAttempt(envelope) && (
        envelope.ref.kind == "answer-exposure" || envelope.ref.kind == "message" &&
          envelope.payload["role"] == JsonPrimitive("teacher") &&
          envelope.payload["displayed"] == JsonPrimitive(true)
      )
    }
      .map { it to TeacherSupport.relation(it, target, snapshot) }
    val exposures = support
      .filter { it.second == TeacherSupport.Relation.SAME_VERSION }
      .map { it.first }
      .filter { it.ref.kind == "answer-exposure" }
    val hints = support
      .filter { it.second == TeacherSupport.Relation.SAME_VERSION }
      .map { it.first }
      .filter { it.ref.kind == "message" }
    // Support counts as unknown if its relation to the target is unknown, or if it is unscoped but
    // belongs to the target's task.
    val unknownSupport = support
      .filter { (envelope, relation) ->
        relation == TeacherSupport.Relation.RELATED_UNKNOWN ||
          relation == TeacherSupport.Relation.UNSCOPED && envelope.taskId == target.taskId
      }
      .map { it.first }
    // Known support wins over missing data. A same-version hint, a same-version exposure or a
    // correction submission gives false even without an attempt. Otherwise a missing attempt or
    // any unknown support gives null.
    val independent = when {
      hints.isNotEmpty() || exposures.isNotEmpty() || submission.payload["correctionOf"] != null -> false
      attempt == null || unknownSupport.isNotEmpty() -> null
      else -> true
    }
    val supportStatus = when (independent) {
      true -> "INDEPENDENT"
      false -> "SUPPORTED"
      null -> "UNKNOWN"
    }
    if (assessment.needsRemediation) {
      // Remediation needs a non-empty remediation section in the draft.
      require(!draft.sections["remediation"].isNullOrEmpty())
      val practices = draft.data.getValue("practices").jsonArray.mapIndexed { index, value ->
        val item = value.jsonObject
        PracticeDraft(
          id = digest("$requestId:remediation:$index"),
          stem = decodeBlocks(item.getValue("stem")),
          knowledgeIds = item.getValue("knowledgeIds").jsonArray
            .map { node -> node.jsonPrimitive.content },
          answer = decodeBlocks(item.getValue("answer")),
          rubric = item.getValue("rubric").jsonObject,
        )
      }
      // At least three remediation practices are required before any are created.
      require(practices.size >= 3)
      PracticeService(records).create(
        workspaceId,
        taskId,
        practices,
        digest("$requestId:remediation"),
        practiceSources(records, workspaceId, verified) + listOf(target.ref, submission.ref),
      )
    }
    // The id is derived from the task and request, so saving the same request again produces the
    // same ref at revision 1.
    val ref = RecordRef("assessment", digest("$taskId:$requestId"), 1)
    val payload = buildJsonObject {
      put("status", assessment.status)
      put("targetRef", Json.encodeToJsonElement(target.ref))
      put("submissionRef", Json.encodeToJsonElement(submission.ref))
      put("verifiedDraftRef", Json.encodeToJsonElement(verified.ref))
      put("issues", Json.encodeToJsonElement(assessment.issues))
      put("steps", Json.encodeToJsonElement(assessment.steps))
      put("independent", independent?.let(::JsonPrimitive) ?: JsonNull)
      put("supportStatus", supportStatus)
      put("attemptRef", attempt?.let { Json.encodeToJsonElement(it.ref) } ?: JsonNull)
      put("attemptedAt", attempt?.createdAt?.let(::JsonPrimitive) ?: JsonNull)
      put("hintRefs", Json.encodeToJsonElement(hints.map { it.ref }))
      put("unknownSupportRefs", Json.encodeToJsonElement(unknownSupport.map { it.ref }))
      put("exposureRefs", Json.encodeToJsonElement(exposures.map { it.ref }))
      put("needsRemediation", assessment.needsRemediation)
      put("remediationVerified", assessment.needsRemediation)
      put("closureReady", true)
      put("basis", verified.payload.getValue("basis"))
    }
    // All records built here share one timestamp and are appended under the key assessment-<id>.
    records.appendGenerated(workspaceId, "assessment-${ref.id}", payload) {
      val time = now()
      buildList {
      add(RecordEnvelope(ref, workspaceId, taskId, time, payload))
      // ERROR evidence is written only for root issues, those with no consequenceOf, that name a
      // knowledge id. Each id combines the assessment id and the issue id.
      assessment.issues
        .filter { it.consequenceOf == null && it.knowledgeId != null }
        .forEach { issue ->
          val issueId = digest("${ref.id}:${issue.id}")
          add(
            RecordEnvelope(
              RecordRef("knowledge-evidence", issueId, 1),
              workspaceId,
              taskId,
              time,
              buildJsonObject {
                put("knowledgeId", issue.knowledgeId)
                put("outcome", "ERROR")
                put("assessmentRef", Json.encodeToJsonElement(ref))
                put("submissionRef", Json.encodeToJsonElement(submission.ref))
                put("issueId", issue.id)
              },
            ),
          )
        }
      // A correct answer adds one evidence record per knowledge id of the target. Its outcome
      // follows the independence result computed above.
      if (assessment.status == "CORRECT") {
        target.payload["knowledgeIds"]?.jsonArray?.forEach { id ->
          val evidenceId = digest("${ref.id}:$id")
          add(
            RecordEnvelope(
              RecordRef("knowledge-evidence", evidenceId, 1),
              workspaceId,
              taskId,
              time,
              buildJsonObject {
                put("knowledgeId", id)
                put(
                  "outcome",
                  when (independent) {
                    true -> "INITIAL_INDEPENDENT"
                    false -> "AFTER_SUPPORT"
                    null -> "SUPPORT_UNKNOWN"
                  },
                )
                put("assessmentRef", Json.encodeToJsonElement(ref))
                put("submissionRef", Json.encodeToJsonElement(submission.ref))
              },
            ),
          )
        }
      }
    }
    }
    // Returns the assessment ref computed above.
    return ref
  }
}
