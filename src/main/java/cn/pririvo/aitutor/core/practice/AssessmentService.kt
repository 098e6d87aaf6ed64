/*
 * Grades a student's confirmed submission against a practice item or question by starting or
 * recovering a coordinator task, and reports the outcome from the task's stored records. `submit`
 * checks correction state and submission linkage, then builds a seed student message and hands it
 * to the coordinator. `result` reads the task, any stored assessment and any verified draft
 * awaiting display, and merges them into one `AssessmentResult`. When no usable target exists,
 * `localFeedback` checks single arithmetic lines of a confirmed submission instead of grading the
 * whole question.
 */
package cn.pririvo.aitutor.core.practice

import cn.pririvo.aitutor.core.library.CorrectionState
import cn.pririvo.aitutor.core.recognition.SubmissionLinker
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.core.tutoring.ContextBuilder
import cn.pririvo.aitutor.core.tutoring.StudyIntent
import cn.pririvo.aitutor.core.tutoring.TeachingCoordinator
import cn.pririvo.aitutor.core.tutoring.decodeBlocks
import cn.pririvo.aitutor.core.tutoring.encodeBlocks
import cn.pririvo.aitutor.core.tutoring.decodeTask
import cn.pririvo.aitutor.core.tutoring.digest
import cn.pririvo.aitutor.core.tutoring.now
import cn.pririvo.aitutor.skill.api.ContentBlock
import cn.pririvo.aitutor.skill.flows.TeachingDraftCodec
import java.math.BigDecimal
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Every public method requires `workspaceId` to equal the coordinator's own workspace and fails
 * with `IllegalArgumentException` otherwise.
 */
class AssessmentService(
    private val records: StudyRepository,
    private val coordinator: TeachingCoordinator
) {
    suspend fun submit(workspaceId: String, targetRef: RecordRef, confirmedSubmissionRef: RecordRef): AssessmentResult {
        require(workspaceId == coordinator.workspaceId)
        val current = records.records(workspaceId).toList()
        // The affected set comes from the listing requested with `false`, not from `current`, so a
        // ref can be refused here even when `current` would still return it.
        val affected = CorrectionState.affected(records.records(workspaceId, false).toList())
        if (targetRef in affected || confirmedSubmissionRef in affected) {
            return AssessmentResult("NEEDS_CLARIFICATION", null, emptyList(), true)
        }
        // A missing target is not an error: the caller gets `NEEDS_QUESTION` plus whatever line
        // checks the submission alone supports, which is empty if the submission is also missing.
        val target = current.singleOrNull { it.ref == targetRef } ?: return AssessmentResult(
            "NEEDS_QUESTION",
            null,
            localFeedback(current.singleOrNull { it.ref == confirmedSubmissionRef }),
            true
        )
        if (!SubmissionLinker(records).canGrade(workspaceId, confirmedSubmissionRef, targetRef)) {
            return AssessmentResult("NEEDS_CLARIFICATION", null, emptyList(), true)
        }
        // `single` throws if the submission ref is absent from `current`.
        val submission = current.single { it.ref == confirmedSubmissionRef }
        // The task id is computed from both refs, so repeating `submit` for the same pair finds
        // the existing task record and recovers it instead of starting a second task.
        val taskId = digest("assessment:$targetRef:$confirmedSubmissionRef")
        if (
            current.singleOrNull { it.ref.kind == "task" && it.ref.id == taskId } != null
        ) {
            coordinator.recover(taskId)
            return result(workspaceId, taskId)
        }
        // The block order is the question content first, then each submission step's text in
        // stored order. A practice item contributes its decoded stem blocks, and any other kind
        // contributes `questionText` as one text block.
        val blocks = buildList {
            if (target.ref.kind == "practice-item") {
                addAll(decodeBlocks(target.payload.getValue("stem")))
            } else {
                add(ContentBlock.Text(target.payload.getValue("questionText").jsonPrimitive.content))
            }
            submission.payload.getValue("steps").jsonArray.forEach {
                add(ContentBlock.Text(it.jsonObject.getValue("text").jsonPrimitive.content))
            }
        }
        val seed = RecordEnvelope(
            RecordRef("message", taskId, 1),
            workspaceId,
            taskId,
            now(),
            buildJsonObject {
                put("role", "student")
                put("displayed", true)
                put("response", "ATTEMPT")
                put("body", "批改已核对的作答")
                put("blocks", encodeBlocks(blocks))
                put("submissionRef", Json.encodeToJsonElement(RecordRef.serializer(), confirmedSubmissionRef))
                put("targetRef", Json.encodeToJsonElement(RecordRef.serializer(), targetRef))
                put("sourceRefs", Json.encodeToJsonElement(ListSerializer(RecordRef.serializer()), listOf(targetRef, confirmedSubmissionRef)))
                put("topicRef", Json.encodeToJsonElement(RecordRef.serializer(), targetRef))
                put("parentTaskId", target.taskId)
                // The question id depends only on the target, so different submissions for the
                // same target share it.
                put("questionId", digest("assessment-target:${targetRef.kind}:${targetRef.id}"))
                put("title", "练习批改")
                // Pages from the target come first, then the submission's, and `distinct` drops
                // repeats; for example target [1,2] and submission [2,3] give [1,2,3]. The key is
                // left out entirely when neither record has pages.
                val pages = buildList {
                    listOf(target, submission).forEach { envelope ->
                        addAll(envelope.payload["pages"]?.jsonArray.orEmpty())
                    }
                }.distinct()
                if (pages.isNotEmpty()) put("pages", JsonArray(pages))
            }
        )
        // `start` must run before `advance`, which receives the same seed as the task's first
        // input.
        coordinator.start(workspaceId, StudyIntent.ASSESS, seed)
        coordinator.advance(taskId, seed)
        return result(workspaceId, taskId)
    }

    /**
     * Handles a confirmed submission that has no target linked: anything other than a confirmed
     * `submission` record asks for clarification, and a confirmed one gets `NEEDS_QUESTION` with
     * local line checks.
     */
    fun inspectUnlinked(workspaceId: String, confirmedSubmissionRef: RecordRef): AssessmentResult {
        require(workspaceId == coordinator.workspaceId)
        val submission = records.records(workspaceId).singleOrNull { it.ref == confirmedSubmissionRef }
        if (submission?.ref?.kind != "submission" || submission.payload["confirmed"] != JsonPrimitive(true)) {
            return AssessmentResult("NEEDS_CLARIFICATION", null, emptyList(), true)
        }
        return AssessmentResult("NEEDS_QUESTION", null, localFeedback(submission), true)
    }

    /**
     * Builds the result only from records whose `taskId` matches. `single` throws unless exactly
     * one task record exists.
     */
    fun result(workspaceId: String, taskId: String): AssessmentResult {
        require(workspaceId == coordinator.workspaceId)
        val envelopes = records.records(workspaceId).filter { it.taskId == taskId }.toList()
        val task = envelopes.single { it.ref.kind == "task" }
        // If any ref the task depends on has been invalidated, nothing stored is reported, though
        // the task id is still returned.
        if (ContextBuilder(records).invalidatedRefs(decodeTask(task)).isNotEmpty()) {
            return AssessmentResult(
                "NEEDS_CLARIFICATION",
                null,
                emptyList(),
                true,
                taskId
            )
        }
        val assessment = envelopes.singleOrNull { it.ref.kind == "assessment" }
        val taskStatus = task.payload.getValue("status").jsonPrimitive.content
        // Without a stored assessment, re-check the verified draft awaiting display; any failure yields no result.
        val replayedPending = if (assessment == null && taskStatus == "AWAITING_DISPLAY") {
            // Every failure inside, whether a missing key, a failed `require`, a decode error or a
            // failed check, becomes `null`, so the task status is used instead.
            runCatching {
            val draftRef = Json.decodeFromJsonElement(RecordRef.serializer(), task.payload.getValue("verifiedDraftRef"))
            val draft = envelopes.single { it.ref == draftRef }
            require(draft.payload["promptId"] == JsonPrimitive("assessment.feedback"))
            val evidence = requireNotNull(AssessmentEvidence.sources(records, workspaceId, taskId))
            require(SubmissionLinker(records).canGrade(workspaceId, evidence.second.ref, evidence.first.ref))
            AssessmentEvidence.check(
                evidence.first,
                evidence.second,
                TeachingDraftCodec.decode(draft.payload.getValue("draft").toString().toByteArray()).data
            )
            }.getOrNull()
        } else null
        // Status comes from the stored assessment if there is one, then from the re-checked draft,
        // then from the task itself.
        val status = assessment?.payload?.get("status")?.jsonPrimitive?.content
            ?: replayedPending?.status
            ?: taskStatus
        // The summary ref exists only once an assessment record is stored.
        val finalSummary = assessment?.ref
        val issues = assessment?.payload?.get("issues")?.let {
            Json.decodeFromJsonElement(ListSerializer(AssessmentIssue.serializer()), it)
        } ?: replayedPending?.issues ?: emptyList()
        // Confirmation and pending drafts follow the task's own status.
        val confirmation = taskStatus in setOf("NEEDS_CLARIFICATION", "REVISE")
        // The pending draft refs are decoded only while awaiting display, and the `pending` key
        // must then be present.
        val draftRefs = if (taskStatus == "AWAITING_DISPLAY") Json.decodeFromJsonElement(
            ListSerializer(RecordRef.serializer()),
            task.payload.getValue("pending")
        ) else emptyList()
        return AssessmentResult(status, finalSummary, issues, confirmation, taskId, draftRefs)
    }

    /**
     * Returns issues only for steps whose arithmetic fails. Non-submissions, unconfirmed
     * submissions and submissions without steps yield an empty list.
     */
    private fun localFeedback(submission: RecordEnvelope?): List<AssessmentIssue> {
        if (submission?.ref?.kind != "submission" || submission.payload["confirmed"] != JsonPrimitive(true)) {
            return emptyList()
        }
        // Matches exactly one binary operation with optional signs and decimals, such as `-3 × 2.5
        // = -7.5`. A hyphen placed last in the class is a literal minus.
        val arithmetic = Regex("""^\s*(-?\d+(?:\.\d+)?)\s*([+−×*÷/-])\s*(-?\d+(?:\.\d+)?)\s*=\s*(-?\d+(?:\.\d+)?)\s*$""")
        return (submission.payload["steps"]?.jsonArray ?: emptyList()).mapNotNull { item ->
            val step = item.jsonObject
            // Only steps explicitly marked `uncertain: false` are checked; a missing flag skips
            // the step.
            if (step["uncertain"] != JsonPrimitive(false)) return@mapNotNull null
            val text = step.getValue("text").jsonPrimitive.content
            val match = arithmetic.matchEntire(text) ?: return@mapNotNull null
            // `compareTo` ignores scale, so `1.5 + 1 = 2.50` passes even though `2.5` and `2.50`
            // are not `equals`.
            val left = BigDecimal(match.groupValues[1])
            val right = BigDecimal(match.groupValues[3])
            val answer = BigDecimal(match.groupValues[4])
            val passes = when (match.groupValues[2]) {
                "+" -> (left + right).compareTo(answer) == 0
                "-", "−" -> (left - right).compareTo(answer) == 0
                "*", "×" -> (left * right).compareTo(answer) == 0
                // Division: checked by multiplying back, a zero divisor never passes.
                else -> right.signum() != 0 && (answer * right).compareTo(left) == 0
            }
            // A failing step becomes an issue with id `local-<stepId>`. For example, `7 / 0 = 0`
            // is reported because a zero divisor never passes. The page defaults to 0 and the
            // region to empty.
            if (!passes) {
                val id = step.getValue("id").jsonPrimitive.content
                AssessmentIssue(
                    "local-$id",
                    id,
                    text,
                    "仅局部算式核对：等号两边不一致；缺少原题，不能判断整题或给总分。",
                    "请核对本行运算并补充原题。",
                    page = step["page"]?.jsonPrimitive?.int ?: 0,
                    region = step["region"]?.jsonArray?.map { it.jsonPrimitive.float } ?: emptyList()
                )
            } else {
                null
            }
        }
    }
}
