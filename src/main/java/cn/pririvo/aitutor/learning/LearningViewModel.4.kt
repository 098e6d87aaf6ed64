package cn.pririvo.aitutor.learning

import androidx.lifecycle.ViewModel
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.queue.QuestionQueue
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.tutoring.StudyIntent
import cn.pririvo.aitutor.core.tutoring.TeachingCoordinator
import cn.pririvo.aitutor.skill.api.TaskKey
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

class LearningViewModel(
    private val graph: AppGraph,
    private val workspaceId: String,
    internal val coordinator: TeachingCoordinator,
    internal val solverReady: () -> Boolean,
    private val questionFlow: InlineQuestionFlow,
) : ViewModel() {

    /**
     * Starts the current item of [queue]: creates its task and opening student message when the
     * task does not exist yet, then either records the configuration reply (solver not ready) or
     * advances the ready task by one turn.
     */
    private suspend fun startQueueQuestion(queue: QuestionQueue) {
        val item = queue.currentItem ?: return
        val question = graph.records.read(workspaceId, item.questionRef)
        // The item's own task id wins. If it is null, the question must carry one or
        // requireNotNull throws.
        val taskId = item.taskId ?: requireNotNull(question.taskId)
        selectQueueConversation(taskId)
        // The creation steps run only when no task record exists yet.
        val started = graph.records.current(workspaceId, "task", taskId) == null
        if (started) {
            graph.skills.bindImported(TaskKey(workspaceId, taskId), queue.skillRef)
            val input = graph.records.current(workspaceId, "question-queue-input", queue.id)
            val body = questionFlow.bodyForQuestion(queue, item.questionRef)
            // A name-based UUID from queue id and question id gives the same message id every time
            // this item is started, so its opening message always has one fixed identity.
            val messageId = UUID.nameUUIDFromBytes((queue.id + ":" + item.questionRef.id).toByteArray()).toString()
            val first = RecordEnvelope(
                RecordRef("message", messageId, 1),
                workspaceId,
                taskId,
                OffsetDateTime.now().toString(),
                buildJsonObject {
                    put("role", "student")
                    put("body", body)
                    put("displayed", true)
                    put("response", "MESSAGE")
                    put("sourceRefs", Json.encodeToJsonElement(listOf(item.questionRef)))
                    put("topicRef", Json.encodeToJsonElement(item.questionRef))
                    put("questionId", item.questionRef.id)
                    put("queueId", queue.id)
                    put("blocks", questionBlocks(question))
                    // "originInputRef" is added only when the queue input record holds an
                    // "inputRef".
                    input?.payload?.get("inputRef")?.let { put("originInputRef", it) }
                },
            )
            coordinator.start(workspaceId, StudyIntent.PROBLEM, first)
        }
        questionFlow.queues.linkTask(workspaceId, queue.id, item.questionRef, taskId)
        read()
        val taskAfter = graph.records.current(workspaceId, "task", taskId)
        // With the solver not ready, the reply goes on the latest student message, and the task is
        // not advanced.
        if (!solverReady()) {
            graph.records.taskRecords(workspaceId, taskId)
                .lastOrNull { it.ref.kind == "message" && it.payload["role"] == JsonPrimitive("student") }
                ?.let { recordConfigurationReply(it) }
            read()
            return
        }
        // A missing task record also stops here.
        if (taskAfter?.payload?.get("status") != JsonPrimitive("READY")) {
            read()
            return
        }
        // A READY task is expected to hold a turn-input record with an "inputRef". last() throws
        // if there is none, and getValue throws if the key is missing.
        val turn = graph.records.taskRecords(workspaceId, taskId).last { it.ref.kind == "turn-input" }
        val turnRef = turn.payload.getValue("inputRef")
        coordinator.advance(taskId, graph.records.read(workspaceId, Json.decodeFromJsonElement<RecordRef>(turnRef)))
        deliverTurn()
        read()
    }
}
