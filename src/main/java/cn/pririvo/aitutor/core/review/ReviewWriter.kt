/*
 * Turns a host-verified review draft into stored practice sets and one review-pack record. save
 * loads the task's records and checks that the task, the approved review scope, the message that
 * requested that scope and the verified draft all agree on request id, skill and references. It
 * then checks the draft against the approved set count and questions per set. It creates one
 * practice set per set index through PracticeService, then appends a review-pack record that
 * points at those sets, the draft and the scope. Every check runs before the first practice set is
 * created.
 */
package cn.pririvo.aitutor.core.review

import cn.pririvo.aitutor.core.practice.PracticeDraft
import cn.pririvo.aitutor.core.practice.PracticeService
import cn.pririvo.aitutor.core.practice.practiceSources
import cn.pririvo.aitutor.core.records.isAvailableMessage
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.core.tutoring.ContextBuilder
import cn.pririvo.aitutor.core.tutoring.StudyIntent
import cn.pririvo.aitutor.core.tutoring.decodeBlocks
import cn.pririvo.aitutor.core.tutoring.decodeTask
import cn.pririvo.aitutor.core.tutoring.digest
import cn.pririvo.aitutor.core.tutoring.now
import cn.pririvo.aitutor.skill.api.SkillRef
import cn.pririvo.aitutor.skill.flows.TeachingDraftCodec

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

public class ReviewWriter(private val records: StudyRepository) {
    public fun save(
        workspaceId: String,
        taskId: String,
        requestId: String,
        approvedScopeId: String,
        skill: SkillRef,
    ): RecordRef {
        // Every later lookup uses only this task's records, so a scope or draft from another task
        // cannot match.
        val envelopes = records.records(workspaceId).filter { it.taskId == taskId }.toList()
        // single throws unless exactly one task record exists for this task id.
        val task = envelopes.single { it.ref.kind == "task" }
        require(task.decodeTask().intent == StudyIntent.REVIEW && task.decodeTask().skill == skill && task.payload["requestId"] == JsonPrimitive(requestId))
        require(ContextBuilder(records).invalidatedRefs(task.decodeTask()).isEmpty()) { "资料已更正，需重新核验" }
        // The approved scope must be a review-scope record of this task with exactly the given id,
        // and it must name the same skill as the task.
        val approval = envelopes.single { it.ref.kind == "review-scope" && it.ref.id == approvedScopeId }
        require(approval.payload["skill"] == skillJson(skill))
        // Exactly one message may carry reviewScopeRef, and it must point at the approved scope.
        val scopeRequest = envelopes.single { it.ref.kind == "message" && it.payload.containsKey("reviewScopeRef") }
        require(scopeRequest.payload["reviewScopeRef"] == Json.encodeToJsonElement(RecordRef.serializer(), approval.ref))
        val draft = records.read(workspaceId, Json.decodeFromJsonElement(RecordRef.serializer(), task.payload.getValue("verifiedDraftRef")))
        // The draft must belong to this task, be marked hostVerified, carry the same request id
        // and come from the review.prepare prompt.
        require(draft.taskId == taskId && draft.payload["hostVerified"] == JsonPrimitive(true) && draft.payload["requestId"] == JsonPrimitive(requestId) && draft.payload["promptId"] == JsonPrimitive("review.prepare"))
        val verifiedMessages = envelopes.filter { it.ref.kind == "message" }.filter { it.isAvailableMessage() }
        // At least one available message must reference this exact draft ref.
        require(verifiedMessages.any { it.payload["verifiedDraftRef"] == Json.encodeToJsonElement(RecordRef.serializer(), draft.ref) })
        val scope = Json.decodeFromJsonElement<ReviewScope>(approval.payload.getValue("scope"))
        require(scope.workspaceId == workspaceId)
        // These counts come from the approval, not from the draft, so the draft is checked against
        // what was approved.
        val setCount = approval.payload.getValue("setCount").jsonPrimitive.int
        val perSet = approval.payload.getValue("questionsPerSet").jsonPrimitive.int
        val reviewDraft = TeachingDraftCodec.decode(draft.payload.getValue("draft").toString().toByteArray())
        ReviewDrafts.check(reviewDraft, setCount, perSet, scope.knowledgeIds)
        // Each set index from 0 until setCount becomes one practice set. For example, with
        // requestId r1, the second practice whose setIndex is 0 gets the id digest of
        // r1:review:0:1, and the set itself gets the digest of r1:review:0.
        val practiceRefs = (0 until setCount).map { index ->
            PracticeService(records).create(
                workspaceId,
                taskId,
                requireNotNull(reviewDraft.data["practices"]).jsonArray
                    .map { it.jsonObject }
                    .filter { it.getValue("setIndex").jsonPrimitive.int == index }
                    .mapIndexed { offset, value ->
                        PracticeDraft(
                            "$requestId:review:$index:$offset".digest(),
                            value.getValue("stem").decodeBlocks(),
                            value.getValue("knowledgeIds").jsonArray.map { it.jsonPrimitive.content },
                            value.getValue("answer").decodeBlocks(),
                            value.getValue("rubric").jsonObject,
                        )
                    },
                "$requestId:review:$index".digest(),
                practiceSources(records, workspaceId, draft) + approval.ref,
            )
        }
        // The id is the digest of taskId:requestId, so the same task and request always produce
        // the same review-pack ref.
        val ref = RecordRef("review-pack", (taskId + ":" + requestId).digest(), 1)
        val payload = buildJsonObject {
            put("ready", true)
            put("summaryRef", approval.payload.getValue("summaryRef"))
            put("practiceSetRefs", Json.encodeToJsonElement(practiceRefs))
            put("verifiedDraftRef", Json.encodeToJsonElement(draft.ref))
            put("scopeRef", Json.encodeToJsonElement(approval.ref))
            put("generated", true)
            // Coverage keeps only setIndex, variation, knowledgeIds and estimatedMinutes from each
            // practice, leaving out stems, answers and rubrics.
            put("coverage", JsonArray(reviewDraft.data.getValue("practices").jsonArray.map { JsonObject(it.jsonObject.filterKeys(setOf("setIndex", "variation", "knowledgeIds", "estimatedMinutes")::contains)) }))
        }
        // The record is keyed by review-pack- plus the ref id, and the lambda supplies the single
        // envelope to append.
        records.appendGenerated(workspaceId, "review-pack-${ref.id}", payload) { listOf(RecordEnvelope(ref, workspaceId, taskId, now(), payload)) }
        return ref
    }
}
