package cn.pririvo.aitutor.learning

import androidx.lifecycle.ViewModel
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.recognition.PhotoPage
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.tutoring.StudyIntent
import cn.pririvo.aitutor.core.tutoring.TeachingCoordinator
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class LearningViewModel(
    val graph: AppGraph,
    val workspaceId: String,
    internal val coordinator: TeachingCoordinator,
    internal val solverReady: () -> Boolean,
) : ViewModel() {
    private val _state = MutableStateFlow(LearningUiState())
    val state: StateFlow<LearningUiState> = _state.asStateFlow()
    internal var selected: String? = null

    /** Resumes a saved student photo input once all its assets are selected pages of confirmed questions or submissions. */
    fun resumeSavedPhotoInput(ref: RecordRef): Boolean = action(blocksWhenBusy = true) {
        val taskId = requireNotNull(selected)
        val input = graph.records.read(workspaceId, ref)
        // Only a student input that belongs to the selected task can be resumed.
        require(input.taskId == taskId && input.payload["role"] == JsonPrimitive("student"))
        val assets = input.payload.getValue("assetIds").jsonArray.map { it.jsonPrimitive.content }.toSet()
        // Only confirmed question and submission records count, and only each page's selected
        // image id is collected.
        val photoIds = graph.records.taskRecords(workspaceId, taskId)
            .filter { it.ref.kind in setOf("question", "submission") && it.payload["confirmed"] == JsonPrimitive(true) }
            .flatMap { Json.decodeFromJsonElement<List<PhotoPage>>(it.payload.getValue("pages")) }
            .map { it.selected.id }.toSet()
        // An input with no assets is rejected, and so is any asset that is not a selected page of
        // a confirmed record.
        require(assets.isNotEmpty() && photoIds.containsAll(assets))
        coordinator.advance(taskId, input)
        read()
    }

    /** Advances the task with the input recorded for its current request, if there is one. */
    internal suspend fun advanceSavedInput(taskId: String) {
        val turns = graph.records.taskRecords(workspaceId, taskId)
        val turn = graph.records.current(workspaceId, "task", taskId) ?: return
        // Returns without advancing if the task has no current record or that record has no
        // requestId.
        val requestId = turn.payload?.get("requestId")?.jsonPrimitive?.contentOrNull ?: return
        // If several inputs were recorded for the same request, the latest one is used.
        val input = turns.lastOrNull { it.ref.kind == "turn-input" && it.ref.id == requestId } ?: return
        val ref = Json.decodeFromJsonElement<RecordRef>(input.payload?.get("inputRef") ?: return)
        coordinator.advance(taskId, graph.records.read(workspaceId, ref))
    }

    /** Pauses the selected task and restarts its student request as a new task under the corrected intent. */
    fun correctIntent(intent: StudyIntent) {
        // A busy state or an unchanged intent makes this a silent no-op, checked before action is
        // entered.
        if (state.value.busy || intent == state.value.intent) return
        val previous = selected ?: return
        action(blocksWhenBusy = true) {
            coordinator.pause(previous)
            val request = state.value.messages.firstOrNull { it.payload["role"] == JsonPrimitive("student") }
            require(request != null)
            val refs = request.payload["sourceRefs"]?.let { Json.decodeFromJsonElement<List<RecordRef>>(it) }.orEmpty()
            val draft = refs.map { graph.records.read(workspaceId, it).also { envelope ->
                require(envelope.payload["confirmed"] == JsonPrimitive(true))
            } }
            val payload = buildJsonObject {
                // The original keys are copied first, so the keys put after them replace any with
                // the same name.
                request.payload.forEach { (key, value) -> put(key, value) }
                put("parentTaskId", previous)
                put("correctedFrom", Json.encodeToJsonElement(request.ref))
                // With no source refs, the blocks and pages copied from the request are kept as
                // they were.
                if (draft.isNotEmpty()) {
                    // Text blocks and pages are rebuilt from the confirmed source records.
                    val lines = (listOf(request.payload.getValue("body").jsonPrimitive.content) +
                        draft.flatMap { listOf(it.payload["questionText"]?.jsonPrimitive?.content.orEmpty()) +
                            (it.payload["steps"]?.jsonArray.orEmpty()).map { step -> step.jsonObject.getValue("text").jsonPrimitive.content } }).filter(String::isNotBlank)
                    put("blocks", buildJsonArray { lines.forEach { line -> add(buildJsonObject { put("type", "text"); put("markdown", line) }) } })
                    // Pages shared by several source records are kept only once.
                    put("pages", Json.encodeToJsonElement(draft.flatMap { Json.decodeFromJsonElement<List<PhotoPage>>(it.payload.getValue("pages")) }.distinct()))
                }
            }
            // A new message id and task id leave the original request under its old task.
            val corrected = request.copy(
                ref = RecordRef("message", UUID.randomUUID().toString(), 1),
                taskId = UUID.randomUUID().toString(),
                payload = payload,
                createdAt = OffsetDateTime.now().toString(),
            )
            coordinator.start(workspaceId, intent, corrected)
            selected = corrected.taskId
            persistSelection()
            loadComposer()
            read()
            // Without a ready solver, a configuration reply is recorded instead of advancing.
            if (solverReady()) coordinator.advance(requireNotNull(selected), corrected)
            else recordConfigurationReply(corrected)
        }
    }
}
