package cn.pririvo.aitutor.learning

import androidx.lifecycle.ViewModel
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.queue.QueueItemStatus
import cn.pririvo.aitutor.core.recognition.PhotoPage
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.tutoring.StudyIntent
import cn.pririvo.aitutor.core.tutoring.TeachingCoordinator
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class LearningViewModel : ViewModel() {
    private var composerVersion = 0L
    lateinit var graph: AppGraph
        private set
    lateinit var workspaceId: String
        private set
    private lateinit var coordinator: TeachingCoordinator
    private lateinit var solverReady: () -> Boolean
    private var selected: String? = null
    private var parent: String? = null
    private val composerLock = Any()
    private lateinit var state: StateFlow<LearningUiState>
    private var response: String? = null
    private lateinit var composerMutable: MutableStateFlow<ChatComposerState>

    fun submit(text: String, intent: StudyIntent?, assetIds: List<String>): Boolean {
        // Empty text with no assets is rejected, and false is returned.
        if (text.isBlank() && assetIds.isEmpty()) return false
        val queue = state.value.questionQueue
        // Sending is refused while the queue is paused or its current item is waiting.
        if (queue?.paused == true || queue?.currentItem?.status == QueueItemStatus.WAITING) return false
        val selectedIntent = intent ?: state.value.intent
        val rawReply = this.response
        // Selection and composer are read together under the lock so a failed send restores the
        // same slot it cleared.
        val (oldTaskId, oldParentTaskId, previousComposer) = synchronized(composerLock) {
            Triple(selected, parent, composerMutable.value)
        }
        var commitStarted = false
        var optimisticVersion = -1L
        return action({
            // Optimistic clear. optimisticVersion marks this write so the catch block can tell
            // whether anything changed the composer afterwards.
            synchronized(composerLock) {
                graph.chatSessions.saveComposer(workspaceId, oldTaskId, oldParentTaskId, ChatComposerState())
                composerMutable.value = ChatComposerState()
                composerVersion += 1
                optimisticVersion = composerVersion
            }
        }, true) {
            try {
                if (solverReady()) deliverTurn()
                val allRecords = graph.records.records(workspaceId).toList()
                val selectedSubmission = allRecords.filter { record ->
                    record.ref.kind in setOf("question", "submission") &&
                        record.payload["confirmed"] == JsonPrimitive(true) &&
                        (selected == null || record.taskId == selected) &&
                        record.payload["pages"]?.let { Json.decodeFromJsonElement<List<PhotoPage>>(it) }?.any {
                            it.selected.id in assetIds || it.original.id in assetIds
                        } == true
                }
                // Pages already inside confirmed submissions are excluded from chat photos so they
                // are not sent twice.
                val capturedAssets = selectedSubmission
                    .flatMap { Json.decodeFromJsonElement<List<PhotoPage>>(it.payload.getValue("pages")) }
                    .map { it.selected.id }.toSet()
                val pendingPhotos = allRecords.filter { record ->
                    record.ref.kind == "chat-photo" &&
                        record.payload["scope"] == JsonPrimitive(photoScope()) &&
                        Json.decodeFromJsonElement<List<PhotoPage>>(record.payload.getValue("pages")).any {
                            it.selected.id in assetIds && it.selected.id !in capturedAssets
                        }
                }
                val records = selectedSubmission + pendingPhotos
                val allowed = records
                    .flatMap { Json.decodeFromJsonElement<List<PhotoPage>>(it.payload.getValue("pages")) }
                    .flatMap { listOf(it.original.id, it.selected.id) }.toSet()
                // Every asset id must be an original or selected page of a matched record, or the
                // send fails.
                require(assetIds.all(allowed::contains))
                val selectedTaskIds = selectedSubmission.mapNotNull { it.taskId }.distinct()
                // Matched submissions may span at most one task.
                require(selectedTaskIds.size <= 1)
                // A completed selected task is never reused. The message opens a new task that
                // links back to it.
                val completedParent = oldTaskId?.takeIf { id ->
                    allRecords.any {
                        it.ref.kind == "task" &&
                            it.ref.id == id &&
                            it.payload["status"] == JsonPrimitive("COMPLETE")
                    }
                }
                val linkedParent = oldParentTaskId ?: completedParent
                // Target priority: a fresh id after a completed task, then the selection, then the
                // only task among matched submissions, then a fresh id.
                val targetTaskId = if (completedParent != null) UUID.randomUUID().toString()
                    else selected ?: selectedTaskIds.singleOrNull() ?: UUID.randomUUID().toString()
                require(selectedTaskIds.isEmpty() || selectedTaskIds.single() == targetTaskId ||
                    selectedTaskIds.single() == completedParent)
                val task = allRecords.firstOrNull { it.ref.kind == "task" && it.ref.id == targetTaskId }
                require(task == null || task.payload["intent"] == JsonPrimitive(selectedIntent.name))

                // A blank message backed by submission steps counts as an attempt.
                val structuredKind = if (
                    rawReply == "MESSAGE" && text.isBlank() && records.any {
                        it.ref.kind == "submission" &&
                            it.payload["steps"]?.jsonArray?.isNotEmpty() == true
                    }
                ) "ATTEMPT" else rawReply
                if (solverReady() &&
                    task?.payload?.get("status") == JsonPrimitive("READY") &&
                    task?.payload?.get("variables")?.jsonObject?.get("_draft") == null &&
                    allRecords.any {
                        it.taskId == targetTaskId &&
                            it.payload["hostAction"] == JsonPrimitive("configure-model")
                    }
                ) coordinator.pause(targetTaskId)
                // A blank ATTEMPT or SOLVED reply must be backed by submission steps.
                if (structuredKind in setOf("ATTEMPT", "SOLVED") && text.isBlank()) {
                    require(records.any {
                        it.ref.kind == "submission" &&
                            it.payload["steps"]?.jsonArray?.isNotEmpty() == true
                    })
                }

                val envelope = RecordEnvelope(
                    RecordRef("message", UUID.randomUUID().toString(), 1),
                    workspaceId, targetTaskId, OffsetDateTime.now().toString(),
                    buildJsonObject {
                        put("body", text); put("role", "student"); put("displayed", true)
                        put("response", structuredKind)
                        previousComposer.activityId?.let { put("activityId", it) }
                        put("sourceRefs", Json.encodeToJsonElement(records.map { it.ref }))
                        put("assetIds", Json.encodeToJsonElement(assetIds))
                        if (pendingPhotos.isNotEmpty()) {
                            // Pages are deduplicated by selected id and renumbered from zero. For
                            // example, selected ids a, b, a become a at 0 and b at 1.
                            val persisted = pendingPhotos
                                .flatMap { Json.decodeFromJsonElement<List<PhotoPage>>(it.payload.getValue("pages")) }
                                .filter { it.selected.id in assetIds }
                                .distinctBy { it.selected.id }
                                .mapIndexed { index, page -> page.copy(index = index) }
                            put("pages", Json.encodeToJsonElement(persisted))
                        }
                        linkedParent?.let { put("parentTaskId", it) }
                    },
                )
                // A task is started only when no task record exists. Failures after this point no
                // longer restore the composer.
                if (task == null) {
                    if (linkedParent != null) coordinator.startLinkedContinuation(linkedParent, envelope)
                    else coordinator.start(workspaceId, selectedIntent, envelope)
                    commitStarted = true
                }
                // A stored copy is preferred. If start was skipped or stored nothing under this
                // ref, the unsaved envelope is used instead.
                val inputRecord = try {
                    graph.records.read(workspaceId, envelope.ref)
                } catch (missing: NoSuchElementException) {
                    envelope
                }
                coordinator.recordInput(targetTaskId, inputRecord)
                // When the task already existed, this read checks that recordInput stored the
                // message. If it throws, commitStarted stays false and the catch block restores
                // the composer.
                if (!commitStarted) {
                    graph.records.read(workspaceId, envelope.ref)
                    commitStarted = true
                }
                // Moves the composer from the old selection to the new one. It stores whatever is
                // current now, not previousComposer.
                synchronized(composerLock) {
                    val sent = composerMutable.value
                    graph.chatSessions.saveComposer(workspaceId, oldTaskId, oldParentTaskId, ChatComposerState())
                    selected = targetTaskId
                    // The new task now carries the link, so the pending parent is dropped.
                    if (task == null && linkedParent != null) parent = null
                    persistSelection()
                    graph.chatSessions.saveComposer(workspaceId, selected, parent, sent)
                    composerMutable.value = sent
                    composerVersion += 1
                }
                read()
                // Pending photos or a solver that is not ready get a configuration reply instead
                // of a tutoring turn.
                if (solverReady() && pendingPhotos.isEmpty()) coordinator.advance(targetTaskId, inputRecord)
                else recordConfigurationReply(
                    inputRecord,
                    if (solverReady()) "capture.noModel" else "model.required",
                )
            } catch (error: Exception) {
                // Restore the cleared composer unless the input was committed or the composer changed meanwhile.
                if (!commitStarted) synchronized(composerLock) {
                    // Restore only if no other composer write happened since the optimistic clear
                    // and the selection is unchanged. Otherwise newer input would be overwritten.
                    if (composerVersion == optimisticVersion &&
                        selected == oldTaskId && parent == oldParentTaskId
                    ) {
                        graph.chatSessions.saveComposer(workspaceId, oldTaskId, oldParentTaskId, previousComposer)
                        composerMutable.value = previousComposer
                        composerVersion += 1
                    }
                }
                throw error
            }
        }
    }
}
