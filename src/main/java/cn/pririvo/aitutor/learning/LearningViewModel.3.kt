package cn.pririvo.aitutor.learning

import androidx.lifecycle.ViewModel
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.models.ModelStream
import cn.pririvo.aitutor.core.queue.QueueItemStatus
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.tutoring.TeachingCoordinator
import cn.pririvo.aitutor.skill.api.SkillRef
import java.util.Collections
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

class LearningViewModel(
    val graph: AppGraph,
    val workspaceId: String,
) : ViewModel() {

    private var composerVersion: Long
    private val coordinator: TeachingCoordinator
    private val mutable: MutableStateFlow<LearningUiState>
    private var selected: String?
    private var parent: String?
    private val composerLock: Any
    private val composerMutable: MutableStateFlow<ChatComposerState>
    private val questionFlow: InlineQuestionFlow

    fun retryPhotoQuestions(): Boolean = action(busy = true, reset = false) {
        val envelope = questionFlow.session(photoScope()) ?: return@action
        val ref = Json.decodeFromJsonElement<SkillRef>(envelope.payload.getValue("skillRef"))
        // An injected photoRecognition takes precedence over the graph's service.
        val service = photoRecognition?.invoke(ref) ?: graph.recognitionFor(workspaceId, ref)
        mutable.update { it.copy(photoRetrying = true, photoRetryFailed = false) }
        coordinator.modelStream.publish(ModelStream.Thinking)
        try {
            questionFlow.retry(service, photoScope())
            read()
        } finally {
            mutable.update { it.copy(photoRetrying = false) }
        }
    }

    fun startQuestionQueue(): Boolean = action(busy = true) {
        val queue = questionFlow.queues.current(workspaceId)
        if (queue != null) {
            // A paused queue is resumed before its question is started.
            startQueueQuestion(
                if (queue.paused) questionFlow.queues.resume(workspaceId, queue.id) else queue
            )
        }
    }

    fun nextQueueQuestion(expected: RecordRef): Boolean = action(busy = true) {
        val queue = questionFlow.queues.current(workspaceId) ?: return@action
        // Acts only if the queue is still on the expected question, so a stale or repeated request
        // does nothing.
        if (queue.currentItem?.questionRef != expected) return@action
        val next = questionFlow.queues.next(workspaceId, queue.id, expected)
        val questionRef = next.currentItem?.questionRef
        // Starts the next question only if the queue moved to a different one; otherwise it just
        // refreshes.
        if (questionRef != null && questionRef != expected) {
            startQueueQuestion(next)
        } else {
            read()
        }
    }

    fun skipQueueQuestion(expected: RecordRef): Boolean = action {
        val queue = questionFlow.queues.current(workspaceId) ?: return@action
        if (queue.currentItem?.questionRef != expected) return@action
        questionFlow.queues.skip(workspaceId, queue.id, expected)
        selectQueueConversation(null)
        read()
    }

    fun pauseQuestionQueue(): Boolean = action {
        val queue = questionFlow.queues.current(workspaceId)
        if (queue != null) {
            questionFlow.queues.pause(workspaceId, queue.id)
        }
        read()
    }

    // Moves the question one place up among the waiting ones.
    fun moveQueuedQuestion(ref: RecordRef): Boolean = action {
        val queue = questionFlow.queues.current(workspaceId) ?: return@action
        // Only WAITING items are reordered; items in other states keep their places.
        val waiting = queue.items
            .filter { it.status == QueueItemStatus.WAITING }
            .map { it.questionRef }
            .toMutableList()
        val index = waiting.indexOf(ref)
        // Index 0 (already first) or -1 (not waiting) leaves the order unchanged. Moving C in [A,
        // B, C] gives [A, C, B].
        if (index > 0) {
            Collections.swap(waiting, index, index - 1)
            questionFlow.queues.reorderWaiting(workspaceId, queue.id, waiting)
        }
        read()
    }

    fun removeQueuedQuestion(ref: RecordRef): Boolean = action {
        val queue = questionFlow.queues.current(workspaceId)
        if (queue != null) {
            questionFlow.queues.removeWaiting(workspaceId, queue.id, ref)
        }
        read()
    }

    private fun selectQueueConversation(id: String?) {
        synchronized(composerLock) {
            // Runs only when the selection actually changes or a parent is set, so repeated calls
            // leave the draft and composerVersion alone.
            if (selected != id || parent != null) {
                val value = composerMutable.value
                // Clears the stored draft of the conversation being left; the draft in `value` is
                // then saved under the new selection, so the text follows the switch.
                graph.chatSessions.saveComposer(workspaceId, selected, parent, ChatComposerState())
                selected = id
                parent = null
                setResponse("MESSAGE")
                persistSelection()
                graph.chatSessions.saveComposer(workspaceId, selected, parent, value)
                composerMutable.value = value
                composerVersion += 1L
            }
        }
    }
}
