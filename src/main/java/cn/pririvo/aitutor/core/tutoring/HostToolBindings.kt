/*
 * Builds a tool registry whose handlers run host tools against the study repository, the material
 * port and an optional figure renderer. One anonymous handler is registered for each spec in
 * ToolRegistry.specs, and it dispatches on the spec's name. Each branch returns a ToolResult
 * tagged with the context's callId: "ok" with a JSON payload on success, or a coded status with an
 * empty object on refusal. The assessment and practice branches first load the task record, decode
 * its verifiedDraftRef and compare request id and skill before calling any writer. A spec name
 * with no branch here yields "UNAVAILABLE".
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.core.library.CorrectionState
import cn.pririvo.aitutor.core.materials.FigureSpec
import cn.pririvo.aitutor.core.materials.FigureValidator
import cn.pririvo.aitutor.core.materials.MaterialPort
import cn.pririvo.aitutor.core.practice.AssessmentWriter
import cn.pririvo.aitutor.core.practice.PracticeDraft
import cn.pririvo.aitutor.core.practice.PracticeService
import cn.pririvo.aitutor.core.practice.practiceSources
import cn.pririvo.aitutor.core.records.AssetRef
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.core.records.isAvailableMessage
import cn.pririvo.aitutor.core.review.ReviewWriter
import cn.pririvo.aitutor.skill.api.ToolContext
import cn.pririvo.aitutor.skill.api.ToolResult
import cn.pririvo.aitutor.skill.api.ToolSpec
import cn.pririvo.aitutor.skill.flows.TeachingDraftCodec
import cn.pririvo.aitutor.skill.tools.ToolHandler
import cn.pririvo.aitutor.skill.tools.ToolRegistry
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * When renderFigure is null, every material kind other than "blocks" is refused with
 * UNAVAILABLE_MATERIAL_KIND.
 */
class HostToolBindings(
    private val records: StudyRepository,
    private val materials: MaterialPort,
    private val renderFigure: (suspend (String, FigureSpec) -> AssetRef)? = null
) {
    /**
     * Each call builds a fresh registry, and its handlers capture this instance's repository,
     * material port and renderer.
     */
    fun registry(): ToolRegistry = ToolRegistry().apply {
        ToolRegistry.specs.values.forEach { spec ->
            register(object : ToolHandler {
                override val spec = spec
                override suspend fun execute(args: JsonObject, context: ToolContext): ToolResult {
                    // A missing callId makes requireNotNull throw IllegalArgumentException before
                    // any branch runs.
                    val call = requireNotNull(context.callId)
                    return when (spec.name) {
                        "records.search" -> {
                            // A missing "query" argument makes getValue throw rather than return a
                            // status. The match is a plain substring test against the payload's
                            // JSON text.
                            val query = args.getValue("query").jsonPrimitive.content
                            ToolResult(call, "ok", buildJsonObject {
                                // Refs returned by CorrectionState.affected over the workspace
                                // records are collected here so that the search can drop them.
                                val affected = CorrectionState.affected(records.records(context.workspaceId, false).toList())
                                // A message is kept only if isAvailableMessage holds, and a
                                // question only if "confirmed" is exactly JSON true; every other
                                // kind is dropped. The first 25 matches in taskRecords order are
                                // returned.
                                put("records", Json.encodeToJsonElement(ListSerializer(RecordEnvelope.serializer()),
                                    records.taskRecords(context.workspaceId, context.taskId)
                                        .filter { it.ref !in affected }
                                        .filter { (it.ref.kind == "message" && it.isAvailableMessage()) || (it.ref.kind == "question" && it.payload["confirmed"] == JsonPrimitive(true)) }
                                        .filter { query in it.payload.toString() }.take(25)))
                            })
                        }
                        "assessment.save" -> {
                            // With singleOrNull, both zero matching task records and duplicate
                            // ones end in UNVERIFIED_REFERENCE.
                            val task = records.records(context.workspaceId).singleOrNull { it.ref.kind == "task" && it.ref.id == context.taskId }
                                ?: return ToolResult(call, "UNVERIFIED_REFERENCE", JsonObject(emptyMap()))
                            // A missing key or an undecodable ref throws inside runCatching, so
                            // either becomes null and then a refusal.
                            val draft = runCatching { Json.decodeFromJsonElement(RecordRef.serializer(), task.payload.getValue("verifiedDraftRef")) }.getOrNull()
                                ?: return ToolResult(call, "UNVERIFIED_REFERENCE", JsonObject(emptyMap()))
                            // All four checks must pass: verifiedResultId equals the draft id as a
                            // JSON string, the task intent is ASSESS, the skill matches, and the
                            // task's requestId matches the context.
                            if (args["verifiedResultId"] != JsonPrimitive(draft.id)
                                || decodeTask(task).intent != StudyIntent.ASSESS
                                || decodeTask(task).skill != context.skill
                                || task.payload["requestId"] != JsonPrimitive(context.requestId)) return ToolResult(call, "UNVERIFIED_REFERENCE", JsonObject(emptyMap()))
                            // Any exception from reading the draft or from AssessmentWriter.save
                            // is reported as ASSESSMENT_EVIDENCE_REQUIRED.
                            val saved = runCatching { AssessmentWriter(records).save(context.workspaceId, context.taskId, context.requestId, records.read(context.workspaceId, draft)) }.getOrNull()
                                ?: return ToolResult(call, "ASSESSMENT_EVIDENCE_REQUIRED", JsonObject(emptyMap()))
                            ToolResult(call, "ok", buildJsonObject { put("gradeRef", Json.encodeToJsonElement(RecordRef.serializer(), saved)) })
                        }
                        "materials.render" -> if (args["kind"] == JsonPrimitive("blocks")) {
                            // The blocks come from source.blocks. A missing key or a decoding
                            // failure gives INVALID_MATERIAL.
                            val body = runCatching { decodeBlocks(args.getValue("source").jsonObject.getValue("blocks")) }.getOrNull()
                                ?: return ToolResult(call, "INVALID_MATERIAL", JsonObject(emptyMap()))
                            val receipt = materials.ensure(context.workspaceId, context.taskId, body)
                            // If the receipt has any errors the status is MATERIALS_FAILED, but
                            // its assets and errors are still returned.
                            ToolResult(call, if (receipt.errors.isEmpty()) "ok" else "MATERIALS_FAILED", buildJsonObject {
                                put("assets", Json.encodeToJsonElement(ListSerializer(AssetRef.serializer()), receipt.assets))
                                put("errors", JsonArray(receipt.errors.map { JsonPrimitive(it) }))
                            })
                        } else {
                            // Every non-block kind goes through the injected renderer.
                            val render = renderFigure ?: return ToolResult(call, "UNAVAILABLE_MATERIAL_KIND", JsonObject(emptyMap()))
                            val figure = runCatching { Json.decodeFromJsonElement(FigureSpec.serializer(), args.getValue("source")) }.getOrNull()
                                ?: return ToolResult(call, "INVALID_MATERIAL", JsonObject(emptyMap()))
                            // The kind argument must equal the decoded figure's own kind, and
                            // FigureValidator must report no problems.
                            if (figure.kind != args.getValue("kind").jsonPrimitive.content || FigureValidator.validate(figure).isNotEmpty())
                                return ToolResult(call, "INVALID_MATERIAL", JsonObject(emptyMap()))
                            ToolResult(call, "ok", buildJsonObject {
                                // The renderer yields one asset, which is wrapped in a one-element
                                // list.
                                put("assets", Json.encodeToJsonElement(ListSerializer(AssetRef.serializer()), listOf(render(context.workspaceId, figure))))
                            })
                        }
                        "practice.create" -> {
                            // Here firstOrNull is used, so duplicate task records do not cause a
                            // refusal: the first one is taken.
                            val task = records.records(context.workspaceId).firstOrNull { it.ref.kind == "task" && it.ref.id == context.taskId }
                                ?: return ToolResult(call, "UNVERIFIED_REFERENCE", JsonObject(emptyMap()))
                            val draft = runCatching { Json.decodeFromJsonElement(RecordRef.serializer(), task.payload.getValue("verifiedDraftRef")) }.getOrNull()
                                ?: return ToolResult(call, "UNVERIFIED_REFERENCE", JsonObject(emptyMap()))
                            val verifiedArgument = args.getValue("verifiedDraftId").jsonPrimitive.content
                            // The draft may be named by its id or by the host alias.
                            if (verifiedArgument !in setOf(draft.id, "host.currentVerifiedDraft")) return ToolResult(call, "UNVERIFIED_REFERENCE", JsonObject(emptyMap()))
                            val verified = records.read(context.workspaceId, draft)
                            // The ref must be of kind "verified-draft" and belong to this task.
                            // The draft must be marked hostVerified, both draft and task must
                            // carry the context's requestId, and the task's skill must match.
                            if (draft.kind != "verified-draft" || verified.taskId != context.taskId
                                || verified.payload["hostVerified"] != JsonPrimitive(true)
                                || verified.payload["requestId"] != JsonPrimitive(context.requestId)
                                || task.payload["requestId"] != JsonPrimitive(context.requestId) || decodeTask(task).skill != context.skill)
                                return ToolResult(call, "UNVERIFIED_REFERENCE", JsonObject(emptyMap()))
                            // Practices are not built if ContextBuilder reports any invalidated
                            // refs for the task.
                            if (ContextBuilder(records).invalidatedRefs(decodeTask(task)).isNotEmpty()) return ToolResult(call, "SOURCE_CORRECTED", JsonObject(emptyMap()))
                            // The stored draft element is re-serialized to UTF-8 bytes for the
                            // codec. Exceptions thrown by decode are not caught in this branch.
                            val parsed = TeachingDraftCodec.decode(verified.payload.getValue("draft").toString().toByteArray(Charsets.UTF_8))
                            val practices = runCatching { parsed.data.getValue("practices").jsonArray.mapIndexed { index, element ->
                                val item = element.jsonObject
                                // Each practice id is the digest of "requestId:callId:index". For
                                // example, request r1, call c7 and the third item give the digest
                                // of "r1:c7:2". A missing stem, knowledgeIds, answer or rubric
                                // throws, and the whole list becomes PRACTICE_REQUIRED.
                                PracticeDraft(digest("${context.requestId}:$call:$index"), decodeBlocks(item.getValue("stem")),
                                    item.getValue("knowledgeIds").jsonArray.map { it.jsonPrimitive.content }, decodeBlocks(item.getValue("answer")),
                                    item.getValue("rubric").jsonObject)
                            } }.getOrNull() ?: return ToolResult(call, "PRACTICE_REQUIRED", JsonObject(emptyMap()))
                            // An empty practices array is refused too.
                            if (practices.isEmpty()) return ToolResult(call, "PRACTICE_REQUIRED", JsonObject(emptyMap()))
                            // The batch is keyed by the digest of "requestId:callId", one level
                            // above the per-item ids, and takes its sources from practiceSources
                            // applied to the verified draft.
                            val batch = PracticeService(records).create(context.workspaceId, context.taskId, practices,
                                digest("${context.requestId}:$call"), practiceSources(records, context.workspaceId, verified))
                            // The batch is read back, and the stored record's ref is returned.
                            ToolResult(call, "ok", buildJsonObject { put("batchRef", Json.encodeToJsonElement(RecordRef.serializer(), records.read(context.workspaceId, batch).ref)) })
                        }
                        "review.build" -> {
                            // Exactly one review-scope record must exist for the task; none or
                            // several give REVIEW_SCOPE_REQUIRED.
                            val scope = records.taskRecords(context.workspaceId, context.taskId).singleOrNull { it.ref.kind == "review-scope" }
                                ?: return ToolResult(call, "REVIEW_SCOPE_REQUIRED", JsonObject(emptyMap()))
                            // The values are compared as raw JSON elements, so the number 3 and
                            // the string "3" do not match.
                            if (args["setCount"] != scope.payload["setCount"]) return ToolResult(call, "REVIEW_SCOPE_MISMATCH", JsonObject(emptyMap()))
                            // approvedScopeId and the context skill are passed as given to
                            // ReviewWriter.save.
                            val pack = ReviewWriter(records).save(context.workspaceId, context.taskId, context.requestId,
                                args.getValue("approvedScopeId").jsonPrimitive.content, context.skill)
                            ToolResult(call, "ok", buildJsonObject { put("packRef", Json.encodeToJsonElement(RecordRef.serializer(), pack)) })
                        }
                        else -> ToolResult(call, "UNAVAILABLE", JsonObject(emptyMap()))
                    }
                }
            })
        }
    }
}
