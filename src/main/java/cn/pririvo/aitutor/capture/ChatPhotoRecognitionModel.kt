/*
 * Recognizes the given photo pages into a draft when created, then turns the edited draft into a
 * saved record, linking it to the target's task when the purpose is ANSWER. Both steps run through
 * one private launch helper that allows only one active job and gets a Closeable from
 * graph.generation before starting. Failures are shown as UI copy looked up by key. Cancelling, or
 * a successful confirm, resets the state to a fresh value.
 */
package cn.pririvo.aitutor.capture

import androidx.lifecycle.ViewModel
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.recognition.CapturePurpose
import cn.pririvo.aitutor.core.recognition.PhotoPage
import cn.pririvo.aitutor.core.recognition.RecognitionService
import cn.pririvo.aitutor.core.recognition.SubmissionLinker
import cn.pririvo.aitutor.core.records.RecordRef
import java.io.Closeable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ChatPhotoRecognitionModel(
    private val graph: AppGraph,
    private val workspace: String,
    private val pages: List<PhotoPage>,
    private val purpose: CapturePurpose,
    private val target: RecordRef?,
    private val recognition: RecognitionService,
) : ViewModel() {
    /**
     * A SupervisorJob keeps one failed job from cancelling the scope, and onCleared cancels the
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutable = MutableStateFlow(ChatPhotoRecognitionState())
    /**
     * Set only while a job from launch is pending or running; its finally block or an acquire
     * failure clears it.
     */
    private var operation: Job? = null
    val state: StateFlow<ChatPhotoRecognitionState> = mutable.asStateFlow()

    init {
        retry()
    }

    fun retry() {
        // Once a draft exists, retry does nothing, so recognition runs again only after a failure
        // or a reset.
        if (state.value.draft != null) return
        launch("capture.recognizeFailed", saving = false) {
            val draft = withContext(Dispatchers.IO) {
                val task = target?.let { graph.records.read(workspace, it).taskId }
                recognition.recognize(workspace, pages, purpose, task)
            }
            mutable.update { it.copy(draft = draft) }
        }
    }

    fun confirm(edits: Map<String, String>, onConfirmed: (RecordRef) -> Unit) {
        val draft = state.value.draft ?: return
        launch("capture.notice.saveFailed", saving = true) {
            val saved = withContext(Dispatchers.IO) {
                val recognized = recognition.confirm(draft, edits)
                // Only an ANSWER with a target is linked; any other purpose keeps the recognized
                // record.
                val answerTarget = target?.takeIf { purpose == CapturePurpose.ANSWER }
                if (answerTarget == null) return@withContext recognized
                // If the target has no task, requireNotNull throws and launch reports the save
                // error; a null link result falls back to the recognized record.
                SubmissionLinker(graph.records).link(
                    workspace,
                    recognized,
                    requireNotNull(graph.records.read(workspace, answerTarget).taskId),
                    answerTarget,
                ) ?: recognized
            }
            onConfirmed(saved)
            mutable.value = ChatPhotoRecognitionState()
        }
    }

    fun cancel() {
        operation?.cancel()
        mutable.value = ChatPhotoRecognitionState()
    }

    private fun launch(errorKey: String, saving: Boolean, block: suspend () -> Unit) {
        // A call made while a job is active is dropped, not queued.
        if (operation?.isActive == true) return
        var protection: Closeable? = null
        // LAZY lets acquire receive the job before its body can run.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                block()
            } catch (error: CancellationException) {
                mutable.update { it.copy(error = graph.uiCopy[errorKey]) }
                // Rethrowing keeps the coroutine cancelled after the error is recorded.
                throw error
            } catch (error: Exception) {
                mutable.update { it.copy(error = graph.uiCopy[errorKey]) }
            } finally {
                // The Closeable is closed and saving is cleared on success, failure and
                // cancellation alike.
                protection?.close()
                operation = null
                mutable.update { it.copy(saving = false) }
            }
        }
        operation = job
        try {
            protection = graph.generation.acquire(job)
        } catch (error: Exception) {
            // The job never started, so cancelling it means its body never runs.
            job.cancel()
            operation = null
            mutable.update { it.copy(error = graph.uiCopy[errorKey], saving = false) }
            return
        }
        mutable.update { it.copy(error = null, saving = saving) }
        job.start()
    }

    override fun onCleared() {
        scope.cancel()
    }
}
