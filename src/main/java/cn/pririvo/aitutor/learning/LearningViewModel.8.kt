package cn.pririvo.aitutor.learning

import androidx.lifecycle.ViewModel
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.tutoring.TaskStatus
import cn.pririvo.aitutor.core.tutoring.TeachingCoordinator
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class LearningViewModel(
    val graph: AppGraph,
    private val coordinator: TeachingCoordinator,
    val workspaceId: String,
    private val solverReady: () -> Boolean,
    private val scope: CoroutineScope,
) : ViewModel() {
    private val mutable = MutableStateFlow(LearningUiState())
    val state: StateFlow<LearningUiState> = mutable
    private var selected: String? = null
    private var parent: String? = null
    private var operation: Job? = null
    private var stopping = false

    private fun recordConfigurationReply(
        input: RecordEnvelope,
        copyKey: String = "model.required",
    ) {
        // The id is derived from the student message, so the reply is stored only once per message.
        val reply = RecordRef(
            "message",
            UUID.nameUUIDFromBytes(
                "configure-model:${input.ref.id}".toByteArray(),
            ).toString(),
            1,
        )
        // The reply id is a name-based UUID of the student message id, so a repeated call finds
        // the stored reply here and writes nothing.
        if (graph.records.current(workspaceId, "message", reply.id) != null) return
        graph.records.appendBatch(
            workspaceId,
            listOf(
                RecordEnvelope(
                    reply,
                    workspaceId,
                    input.taskId,
                    OffsetDateTime.now().toString(),
                    buildJsonObject {
                        put("role", "teacher")
                        put("displayed", true)
                        put("hostAction", "configure-model")
                        put("body", graph.uiCopy[copyKey])
                        put("replyTo", Json.encodeToJsonElement(input.ref))
                    },
                ),
            ),
            "configure-model-${input.ref.id}",
        )
    }

    fun continueTask(taskId: String): Boolean = action(busy = true) {
        selected = taskId
        parent = null
        setResponse("MESSAGE")
        loadComposer()
        // Without a ready solver, the latest student message gets a configure-model reply instead
        // of recovering the task.
        if (!solverReady()) {
            graph.records.records(workspaceId).filter {
                it.taskId == taskId &&
                    it.ref.kind == "message" &&
                    it.payload["role"] == JsonPrimitive("student")
            }.maxByOrNull { it.createdAt }?.let { recordConfigurationReply(it) }
            read()
            return@action
        }
        val recovered = coordinator.recover(taskId)
        read()
        // A pending photo input stops the turn before any saved input is advanced.
        if (mutable.value.pendingPhotoInput != null) return@action
        if (recovered.status == TaskStatus.READY) {
            val taskRecords = graph.records.records(workspaceId).filter {
                it.taskId == taskId
            }.toList()
            // A READY task is expected to hold a turn-input record: maxBy throws if there is none,
            // and single below throws unless exactly one task record has the stored inputRef.
            val pending = taskRecords.filter { it.ref.kind == "turn-input" }.maxBy {
                it.createdAt
            }
            val inputRef = Json.decodeFromJsonElement<RecordRef>(
                pending.payload.getValue("inputRef"),
            )
            coordinator.advance(
                taskId,
                taskRecords.single { it.ref == inputRef },
            )
        }
        read()
    }

    fun prepareLinkedContinuation() {
        // Allowed only when idle and either a skill is missing or a follow-up is possible.
        if (mutable.value.busy || (!mutable.value.missingSkill && !mutable.value.canFollowUp)) return
        parent = selected
        selected = null
        setResponse("MESSAGE")
        loadComposer()
        // Fields not listed here fall back to their LearningUiState defaults.
        mutable.value = LearningUiState(
            tasks = mutable.value.tasks,
            captures = mutable.value.captures,
            intent = mutable.value.intent,
            messages = mutable.value.messages,
            progress = graph.uiCopy["chat.progress.continuation"],
            phase = mutable.value.phase,
            knowledge = mutable.value.knowledge,
            practiceCount = mutable.value.practiceCount,
        )
    }

    fun pause() {
        if (mutable.value.photoRecognizing) {
            // While a photo is being recognized, only the running job is cancelled and the task is
            // not paused.
            if (stopping) return
            stopping = true
            val current = operation
            scope.launch { current?.cancelAndJoin() }
            return
        }
        val taskId = selected ?: return
        graph.records.current(workspaceId, "task", taskId) ?: return
        if (stopping) return
        stopping = true
        // Captured before launching, so the coroutine cancels the job that was running when pause
        // was called.
        val current = operation
        scope.launch {
            current?.cancelAndJoin()
            var snapshot = coordinator.readModel(taskId)
            // Cancels the latest SENT model request, then rereads. The loop ends when the cancel
            // succeeds, when no request is SENT, or when the same request is still the latest SENT
            // one, so it cannot spin on a request that will not cancel.
            while (true) {
                val request = snapshot.modelRequests.lastOrNull()
                if (request?.status != RequestStatus.SENT) break
                val cancelled = graph.records.cancelModelRequestIfSent(
                    workspaceId,
                    taskId,
                    request,
                    clientTurnId = null,
                )
                snapshot = coordinator.readModel(taskId)
                val active = snapshot.modelRequests.lastOrNull {
                    it.status == RequestStatus.SENT
                }
                if (cancelled || active == null || active.requestRef == request.requestRef) break
            }
            // Pauses only if the latest task is not already PAUSED.
            if (coordinator.readModel(taskId).tasks.lastOrNull()?.status !=
                TaskStatus.PAUSED
            ) {
                coordinator.pause(taskId)
            }
            // stopping is cleared only after cleanup, so further pause calls are ignored until
            // then.
            operation = null
            stopping = false
            read()
        }
    }

    /**
     * Returns false without acting on a pending photo, an uninterrupted state, an unready solver
     * or no selected task.
     */
    fun resumeInterrupted(): Boolean {
        if (mutable.value.pendingPhotoInput != null) return false
        if (!mutable.value.interrupted || !solverReady()) return false
        val taskId = selected ?: return false
        return action(busy = true) {
            val recovered = coordinator.recover(taskId)
            val stored = graph.records.current(workspaceId, "task", taskId) ?: return@action
            val payload = stored.payload
            val wait = payload["variables"]?.jsonObject?.get("_wait")
                ?.jsonPrimitive?.contentOrNull
            if (canRetry(wait, recovered.status)) {
                coordinator.retryModelExplicitly(taskId)
            } else if (
                wait == "tool" &&
                recovered.status in setOf(
                    TaskStatus.PAUSED,
                    TaskStatus.RESULT_UNKNOWN,
                )
            ) {
                // RESULT_UNKNOWN is moved to PAUSED first, so local continuation always starts
                // from PAUSED.
                if (recovered.status != TaskStatus.PAUSED) {
                    coordinator.pause(taskId)
                }
                coordinator.continueLocalExplicitly(taskId)
            } else if (
                recovered.status == TaskStatus.READY ||
                (recovered.status == TaskStatus.PAUSED &&
                    (
                        wait == null ||
                            (
                                wait == "student" &&
                                    payload["pausedFromStatus"] ==
                                    JsonPrimitive("READY")
                            )
                    ))
            ) {
                // Replays the saved input for READY, for PAUSED with no wait, or for a student
                // wait paused from READY.
                advanceSavedInput(taskId)
            }
        }
    }

}
