package cn.pririvo.aitutor.learning

import androidx.lifecycle.ViewModel
import cn.pririvo.aitutor.core.models.ModelStream
import cn.pririvo.aitutor.core.recognition.QuestionSelection
import cn.pririvo.aitutor.core.recognition.RecognitionService
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.tutoring.StudyIntent
import cn.pririvo.aitutor.core.tutoring.TeachingCoordinator
import cn.pririvo.aitutor.skill.api.SkillRef
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class LearningViewModel internal constructor(
    val workspaceId: String,
    val graph: AppGraph,
    internal val photoRecognition: ((SkillRef) -> RecognitionService?)? = null,
) : ViewModel() {
    private var composerVersion = 0L

    private val coordinator: TeachingCoordinator = graph.tutor

    private val _state = MutableStateFlow(LearningUiState())
    val state: StateFlow<LearningUiState> = _state.asStateFlow()

    private val composerLock = Any()
    private val _composer = MutableStateFlow(ChatComposerState())

    private val questionFlow = InlineQuestionFlow(workspaceId, graph)

    fun preparePhotoQuestions(
        body: String,
        intent: StudyIntent,
        assetIds: List<String>,
        reader: RecognitionService? = null,
    ): Boolean {
        val pages = photoPages(assetIds, rawOnly = true)
        // With no photo pages this returns false, and the composer is left untouched.
        if (pages.isEmpty()) return false
        val scope = photoScope()
        val original = _composer.value
        var clearedVersion = -1L
        return action(
            {
                // Clear the composer and record its version in one locked step, so the failure
                // path can tell whether anything wrote the composer after this clear.
                synchronized(composerLock) {
                    saveComposer("", emptyList())
                    clearedVersion = composerVersion
                }
            },
            keepAlive = true,
            deliver = false,
        ) {
            try {
                val pinned = graph.skills.active()
                // Choose the reader in this order: the explicit argument, then the injected
                // factory, then the graph's default for the pinned skill.
                val recognition = reader ?: photoRecognition?.invoke(pinned) ?: graph.recognitionFor(workspaceId, pinned)
                _state.update { it.copy(recognizing = true, reviewing = false) }
                coordinator.modelStream.publish(ModelStream.Thinking)
                try {
                    questionFlow.prepare(
                        body = body,
                        intent = intent,
                        pages = pages,
                        pinned = pinned,
                        recognition = recognition,
                        scope = scope,
                    ) { read() }
                    read()
                } finally {
                    // Runs on success and failure, so the recognizing flag never stays set.
                    _state.update { it.copy(recognizing = false) }
                }
            } catch (error: Exception) {
                // Put the cleared composer back unless a photo session exists or the composer changed since.
                synchronized(composerLock) {
                    if (questionFlow.session(scope) == null && composerVersion == clearedVersion) {
                        saveComposer(original.text, original.assetIds)
                    }
                }
                // Rethrow after the restore so the failure still reaches the caller.
                throw error
            }
        }
    }

    fun confirmPhotoQuestions(selections: List<QuestionSelection>) =
        action(keepAlive = true, deliver = false) {
            // Without an open review, confirming does nothing.
            val review = questionFlow.review(photoScope()) ?: return@action
            val pinned = review.draft.skillRef
            // The draft must carry a pinned skill. Without one, confirmation fails here.
            require(pinned != null) { "Required value was null." }
            val recognition = photoRecognition?.invoke(pinned) ?: graph.recognitionFor(workspaceId, pinned)
            finishPhotoConfirmation(review, recognition.confirmSelected(review.draft, selections), pinned)
        }

    fun confirmLegacyPhotoQuestion(edits: Map<String, String>) =
        action(keepAlive = true, deliver = false) {
            val review = questionFlow.review(photoScope()) ?: return@action
            val pinned = review.draft.skillRef
            require(pinned != null) { "Required value was null." }
            val recognition = photoRecognition?.invoke(pinned) ?: graph.recognitionFor(workspaceId, pinned)
            finishPhotoConfirmation(review, listOf(recognition.confirm(review.draft, edits)), pinned)
        }

    private suspend fun finishPhotoConfirmation(
        review: InlinePhotoReview,
        refs: List<RecordRef>,
        pin: SkillRef,
    ) {
        val queue = questionFlow.queues.enqueue(workspaceId, review.draft.ref, refs, pin)
        questionFlow.queues.select(workspaceId, queue.id)
        questionFlow.ensureQueueInput(review, queue)
        questionFlow.close(photoScope())
        selectQueueConversation(null)
        read()
        // Only a single confirmed question starts at once. With several, the queue stays selected
        // for the learner to choose.
        if (refs.size == 1) {
            startQueueQuestion(queue)
        }
    }

    fun cancelPhotoQuestions() =
        action {
            questionFlow.session(photoScope())?.let {
                val input = questionFlow.input(it)
                synchronized(composerLock) {
                    // Restore the photo input only into an empty composer, so text typed after the
                    // clear is never overwritten.
                    if (_composer.value == ChatComposerState()) {
                        saveComposer(
                            input.payload.getValue("body").jsonPrimitive.content,
                            input.payload.getValue("assetIds").jsonArray.map { id -> id.jsonPrimitive.content },
                        )
                    }
                }
                questionFlow.close(photoScope())
            }
            read()
        }
}
