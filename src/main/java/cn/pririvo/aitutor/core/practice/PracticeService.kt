/*
 * Validates practice drafts and stores them through StudyRepository.appendGenerated as one
 * practice batch. Each draft is first checked and encoded into a JSON object, with its content
 * blocks going through the private toJson extension. Those objects serve twice: as the request
 * payload keyed by the request id, and as the source the generation lambda copies into records.
 * The lambda expands each draft into item, answer and rubric envelopes that point at one another
 * through reference objects, then puts a batch envelope listing the items in front. Only the batch
 * reference is returned.
 */
package cn.pririvo.aitutor.core.practice

import cn.pririvo.aitutor.core.library.CorrectionState
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StoreIO
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.skill.api.ContentBlock

import java.time.OffsetDateTime
import java.util.UUID

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class PracticeService(private val repository: StudyRepository) {
    /**
     * Every require below runs before appendGenerated, so a failed check throws
     * IllegalArgumentException before anything is appended. The result is picked from the refs the
     * repository reports, and first throws if none has kind practice-batch.
     */
    fun create(
        workspaceId: String,
        parentTaskId: String,
        drafts: List<PracticeDraft>,
        requestId: String,
        sourceRefs: List<RecordRef> = emptyList(),
    ): RecordRef {
        StoreIO.identity(parentTaskId)
        StoreIO.identity(requestId)
        // Each draft id becomes its item record's id, so ids must be unique; for example, ids [a,
        // b, a] give 2 distinct values out of 3 and fail.
        require(drafts.isNotEmpty() && drafts.map { it.id }.distinct().size == drafts.size)
        // Loaded once so the correction check and the existence check scan the same snapshot.
        val records = repository.records(workspaceId, false).toList()
        val affected = CorrectionState.affected(records)
        // Each source ref must be unique, absent from the set CorrectionState derives from these
        // records, and equal to the ref of a loaded record.
        require(sourceRefs.distinct().size == sourceRefs.size &&
                sourceRefs.all { it !in affected && records.any { record -> record.ref == it } }) {
            "Generation sources require renewed verification"
        }
        // The lambda below copies this already-checked JSON, so every validation of drafts,
        // knowledge ids and rubrics happens here.
        val serializedDrafts = drafts.map {
            StoreIO.identity(it.id)
            require(
                it.knowledgeIds.isNotEmpty() &&
                        it.knowledgeIds.distinct().size == it.knowledgeIds.size,
            )
            it.knowledgeIds.forEach { id -> StoreIO.identity(id) }
            require(it.rubric.isNotEmpty())
            buildJsonObject {
                put("id", it.id)
                put("stem", it.stem.toJson())
                put("knowledgeIds", strings(it.knowledgeIds))
                put("answer", it.answer.toJson())
                put("rubric", it.rubric)
            }
        }
        // The key is derived from requestId, and the object passed next records the parent task,
        // the encoded drafts and the sources.
        return repository.appendGenerated(
            workspaceId,
            "practice-$requestId",
            buildJsonObject {
                put("parentTaskId", parentTaskId)
                put("drafts", JsonArray(serializedDrafts))
                put("sourceRefs", Json.encodeToJsonElement(sourceRefs))
            },
        ) {
            // All records share one timestamp. Batch, answer, rubric and task ids are random
            // UUIDs, item ids come from the drafts, and every revision starts at 1.
            val createdAt = OffsetDateTime.now().toString()
            val batchId = UUID.randomUUID().toString()
            val batchRef = RecordRef("practice-batch", batchId, 1)
            // Each draft yields an item, an answer and a rubric record sharing a fresh task id.
            val rest = serializedDrafts.flatMap { draft ->
                val itemId = draft["id"]!!.jsonPrimitive.content
                val itemRef = RecordRef("practice-item", itemId, 1)
                val answerRef =
                    RecordRef("practice-answer", UUID.randomUUID().toString(), 1)
                val rubricRef =
                    RecordRef("practice-rubric", UUID.randomUUID().toString(), 1)
                // This new task id groups one draft's three records. Only the batch record uses
                // parentTaskId as its task id.
                val taskId = UUID.randomUUID().toString()
                listOf(
                    RecordEnvelope(
                        itemRef,
                        workspaceId,
                        taskId,
                        createdAt,
                        buildJsonObject {
                            put("sourceRefs", Json.encodeToJsonElement(sourceRefs))
                            put("parentTaskId", parentTaskId)
                            put("stem", draft["stem"]!!)
                            put("knowledgeIds", draft["knowledgeIds"]!!)
                            put("answerRef", reference(answerRef))
                            put("rubricRef", reference(rubricRef))
                        },
                    ),
                    RecordEnvelope(
                        answerRef,
                        workspaceId,
                        taskId,
                        createdAt,
                        buildJsonObject {
                            put("itemRef", reference(itemRef))
                            put("blocks", draft["answer"]!!)
                        },
                    ),
                    RecordEnvelope(
                        rubricRef,
                        workspaceId,
                        taskId,
                        createdAt,
                        buildJsonObject {
                            put("itemRef", reference(itemRef))
                            put("rubric", draft["rubric"]!!)
                        },
                    ),
                )
            }
            // The batch goes first, followed by the flattened triples. With 2 drafts the list
            // holds 1 + 2×3 = 7 envelopes, and the batch's items array holds 2 refs in draft
            // order.
            listOf(
                RecordEnvelope(
                    batchRef,
                    workspaceId,
                    parentTaskId,
                    createdAt,
                    buildJsonObject {
                        put(
                            "items",
                            JsonArray(
                                rest.filter { it.ref.kind == "practice-item" }
                                    .map { reference(it.ref) },
                            ),
                        )
                        put("sourceRefs", Json.encodeToJsonElement(sourceRefs))
                    },
                ),
                *rest.toTypedArray(),
            )
        }.refs.first { it.kind == "practice-batch" }
    }

    private fun strings(values: List<String>) = JsonArray(values.map(::JsonPrimitive))

    /**
     * Encodes a ref as a kind, id and revision object, the form that item, answer and rubric
     * records use to point at one another.
     */
    private fun reference(ref: RecordRef) = buildJsonObject {
        put("kind", ref.kind)
        put("id", ref.id)
        put("revision", ref.revision)
    }

    /**
     * Rejects an empty block list and tags each block with its type. Blank markdown or LaTeX is
     * refused, and an image passes its asset id through StoreIO.identity.
     */
    private fun List<ContentBlock>.toJson(): JsonArray {
        require(isNotEmpty())
        return JsonArray(
            map { block ->
                buildJsonObject {
                    when (block) {
                        is ContentBlock.Text -> {
                            require(block.markdown.isNotBlank())
                            put("type", "text")
                            put("markdown", block.markdown)
                        }
                        is ContentBlock.Math -> {
                            require(block.latex.isNotBlank())
                            put("type", "math")
                            put("latex", block.latex)
                            put("display", block.display)
                        }
                        is ContentBlock.Table -> {
                            // A table needs headers, at least one row, and every row as wide as
                            // the headers; for example, headers [x, y, z] with a row [1, 2] fail.
                            require(
                                block.headers.isNotEmpty() && block.rows.isNotEmpty() &&
                                    block.rows.none { row -> row.size != block.headers.size },
                            )
                            put("type", "table")
                            put("headers", strings(block.headers))
                            put("rows", JsonArray(block.rows.map(::strings)))
                        }
                        is ContentBlock.Image -> {
                            StoreIO.identity(block.assetId)
                            put("type", "image")
                            put("assetId", block.assetId)
                            put("caption", block.caption)
                        }
                    }
                }
            },
        )
    }
}
