package cn.pririvo.aitutor.learning

import androidx.lifecycle.ViewModel
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.recognition.PhotoPage
import cn.pririvo.aitutor.core.recognition.RecognizedSpan
import cn.pririvo.aitutor.core.records.AssetRef
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

class LearningViewModel(
    private val graph: AppGraph,
    private val workspaceId: String,
    val state: StateFlow<LearningUiState>,
) : ViewModel() {
    var selected: String? = null

    // Builds the content blocks of a question: its text followed by one image per cropped asset.
    // Crops are cached as a "question-crop" record keyed by question id and revision.
    private fun questionBlocks(question: RecordEnvelope): JsonArray {
        // The key includes the revision, so editing a question produces a new crop record instead
        // of reusing crops cut from older regions.
        val cropId = "${question.ref.id}-${question.ref.revision}"
        val crop = graph.records.current(workspaceId, "question-crop", cropId)
        val assets: List<AssetRef> = if (crop != null) {
            Json.decodeFromJsonElement<List<AssetRef>>(crop.payload.getValue("assets"))
        } else {
            val pages = Json.decodeFromJsonElement<List<PhotoPage>>(question.payload.getValue("pages"))
            val regions = question.payload["questionRegions"]?.let {
                Json.decodeFromJsonElement<List<RecognizedSpan>>(it)
            } ?: emptyList()
            val raw = question.payload["rawRef"]?.let {
                graph.records.read(workspaceId, Json.decodeFromJsonElement<RecordRef>(it))
            }
            val rawQuestions = raw?.payload?.get("questions") as? JsonArray
            // A missing raw record or questions array counts as a single question, so whole pages
            // are used.
            val multipleQuestions = rawQuestions != null && rawQuestions.size > 1
            val cropped = if (regions.isEmpty()) {
                // Without regions whole pages are only usable when the source holds a single question.
                if (multipleQuestions) emptyList() else pages.map { it.selected }
            } else {
                // One crop per page, covering the bounding box of all regions on that page.
                regions.groupBy { it.page }.map { (pageOrder, spans) ->
                    val page = pages.single { it.order == pageOrder }
                    // Crops to the union of the page's regions, for example [10,20,50,60] and
                    // [30,5,80,40] give 10,5,80,60.
                    graph.photos.transform(
                        workspaceId,
                        page.selected,
                        spans.minOf { it.region[0] },
                        spans.minOf { it.region[1] },
                        spans.maxOf { it.region[2] },
                        spans.maxOf { it.region[3] },
                        0,
                    )
                }
            }
            val record = RecordEnvelope(
                RecordRef("question-crop", cropId, 1),
                workspaceId,
                question.taskId,
                OffsetDateTime.now().toString(),
                buildJsonObject {
                    put("sourceRef", Json.encodeToJsonElement(question.ref))
                    put("assets", Json.encodeToJsonElement<List<AssetRef>>(cropped))
                },
            )
            // The batch key comes from cropId, so it is the same for every write of this question
            // revision.
            graph.records.appendBatch(workspaceId, listOf(record), "question-crop-$cropId")
            // An empty list is stored too, so a multi-question source without regions is not
            // re-evaluated on every call.
            cropped
        }
        return buildJsonArray {
            addJsonObject {
                put("type", "text")
                put("markdown", question.payload.getValue("questionText"))
            }
            assets.forEach { asset ->
                addJsonObject {
                    put("type", "image")
                    put("assetId", asset.id)
                    put("caption", "")
                }
            }
        }
    }

    // Resolves asset ids to photo pages from the newest matching capture, renumbering them in order.
    // With rawOnly, pages already confirmed for the current task are skipped.
    fun photoPages(assetIds: List<String>, rawOnly: Boolean = false): List<PhotoPage> {
        val photos = state.value.captures.filter { capture ->
            if (capture.ref.kind == "chat-photo") {
                capture.payload["scope"] == JsonPrimitive(photoScope())
            } else {
                !rawOnly && capture.taskId == state.value.taskId
            }
        }
        // Confirmation is checked across all captures of the current task, including chat photos.
        val confirmedAssetIds = state.value.captures
            .filter { it.taskId == state.value.taskId && it.payload["confirmed"] == JsonPrimitive(true) }
            .flatMap { Json.decodeFromJsonElement<List<PhotoPage>>(it.payload.getValue("pages")) }
            .map { it.selected.id }
            .toSet()
        return assetIds
            .filter { !(rawOnly && it in confirmedAssetIds) }
            .mapNotNull { assetId ->
                photos.asReversed().firstNotNullOfOrNull { photo ->
                    Json.decodeFromJsonElement<List<PhotoPage>>(photo.payload.getValue("pages"))
                        .firstOrNull { it.selected.id == assetId }
                }
            }
            .mapIndexed { index, page -> page.copy(order = index) }
    }

    fun attachPhotos(pages: List<PhotoPage>, expectedScope: String = photoScope(), replaceAssetId: String? = null): Boolean {
        // Rejects the call with no record written if busy, if the scope changed since the caller
        // read it, or if there are no pages.
        if (state.value.busy || expectedScope != photoScope() || pages.isEmpty()) return false
        return action {
            // Each call makes a new record and batch key, so repeated calls are never merged.
            val photoId = UUID.randomUUID().toString()
            val envelope = RecordEnvelope(
                RecordRef("chat-photo", photoId, 1),
                workspaceId,
                state.value.taskId,
                OffsetDateTime.now().toString(),
                buildJsonObject {
                    put("scope", expectedScope)
                    put("pages", Json.encodeToJsonElement<List<PhotoPage>>(pages))
                    // "replaces" is written only when a replacement id is given.
                    replaceAssetId?.let { put("replaces", it) }
                },
            )
            graph.records.appendBatch(workspaceId, listOf(envelope), "chat-photo-$photoId")
        }
    }
}
