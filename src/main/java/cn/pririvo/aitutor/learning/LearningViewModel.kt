/*
 * Drives a tutoring chat for one workspace. It keeps the selected task, an optional parent task
 * for a continuation, the reply kind and a composer draft per conversation in chat sessions. It
 * turns student text, attached photos, recognized photo questions and queued questions into
 * message records, hands them to the teaching coordinator, and rebuilds the screen state from the
 * record store. Every user operation goes through action, which refuses to start while another one
 * runs or a stop is in progress, may acquire background generation protection, publishes busy,
 * runs the body on IO, and ends in endRound, which reloads and clears busy. Composer writes are
 * serialised by composerLock and counted by composerVersion, so a failed operation restores a
 * cleared composer only when nothing changed it since. read is the single place that derives
 * LearningUiState; the top-level helpers compute export titles, knowledge and subject ids, retry
 * and availability flags, and the chain of continued tasks.
 */
package cn.pririvo.aitutor.learning

import android.util.Log
import androidx.lifecycle.ViewModel
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.exports.ExportMode
import cn.pririvo.aitutor.core.library.CorrectionState
import cn.pririvo.aitutor.core.models.ModelRole
import cn.pririvo.aitutor.core.models.ModelStream
import cn.pririvo.aitutor.core.queue.QuestionQueue
import cn.pririvo.aitutor.core.queue.QueueItemStatus
import cn.pririvo.aitutor.core.recognition.PhotoPage
import cn.pririvo.aitutor.core.recognition.QuestionSelection
import cn.pririvo.aitutor.core.recognition.RecognitionService
import cn.pririvo.aitutor.core.recognition.RecognizedSpan
import cn.pririvo.aitutor.core.records.AssetRef
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.RequestStatus
import cn.pririvo.aitutor.core.records.isAvailableMessage
import cn.pririvo.aitutor.core.tutoring.CourseDetails
import cn.pririvo.aitutor.core.tutoring.LearningCatalog
import cn.pririvo.aitutor.core.tutoring.LearningSupport
import cn.pririvo.aitutor.core.tutoring.SpecialistActivities
import cn.pririvo.aitutor.core.tutoring.StudyIntent
import cn.pririvo.aitutor.core.tutoring.SubjectResolver
import cn.pririvo.aitutor.core.tutoring.TaskMetadataWriter
import cn.pririvo.aitutor.core.tutoring.TaskStatus
import cn.pririvo.aitutor.core.tutoring.TeacherChoiceResult
import cn.pririvo.aitutor.core.tutoring.TeachingCoordinator
import cn.pririvo.aitutor.core.tutoring.taskMetadataOf
import cn.pririvo.aitutor.exam.examTaskIds
import cn.pririvo.aitutor.skill.api.SkillRef
import cn.pririvo.aitutor.skill.api.Stage
import cn.pririvo.aitutor.skill.api.TaskKey
import cn.pririvo.aitutor.skill.packages.TeachingBundle
import java.io.Closeable
import java.time.OffsetDateTime
import java.util.Collections
import java.util.UUID
import kotlin.Pair
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The defaults take the coordinator from the graph for this workspace and count the solver as
 * ready when a SOLVER model is selected; passing other values replaces both.
 */
class LearningViewModel(
    val graph: AppGraph,
    val workspaceId: String,
    private val coordinator: TeachingCoordinator = graph.teaching(workspaceId),
    private val solverReady: () -> Boolean = { graph.models.selected(ModelRole.SOLVER) != null },
) : ViewModel() {
    // Holds one teaching bundle and the task id it was loaded for; teachingBundle reuses it only
    // for the same task id and overwrites it when another task asks.
    private var loadedBundle: Pair<String, TeachingBundle>? = null
    // Job of the running action. action refuses new work while it is active, endRound sets it back
    // to null, and pause and the teacher choices cancel and join it.
    private var operation: Job? = null
    // Optional factory for a recognition service per skill ref. The photo methods prefer it over
    // graph.recognitionFor, and when it is set, action acquires protection for keepAlive work even
    // without a selected model.
    internal var photoRecognition: ((SkillRef) -> RecognitionService)? = null
    // True while pause is cancelling the current operation. action refuses to start, actionNext
    // skips delivering pending output on cancellation, and endRound copies the value into
    // photoStopped.
    private var stopping = false
    // The SupervisorJob keeps one failed child from cancelling the collectors started in init;
    // Main.immediate runs launched code at once when the caller is already on the main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutable = MutableStateFlow(
        LearningUiState(progress = graph.uiCopy["chat.progress.idle"]),
    )
    val state: StateFlow<LearningUiState> = mutable.asStateFlow()
    // The saved selection for the workspace seeds the reply kind, the selected task and the
    // parent; init prunes the two ids once the records are loaded.
    private val restoredSession = graph.chatSessions.selection(workspaceId)
    private var responseValue: String = restoredSession.response
    private var selected = restoredSession.taskId
    private var parent: String? = restoredSession.parentTaskId
    // composerLock makes each composer write, its storage and its version bump one step.
    // composerVersion only grows, so code that cleared the composer can compare it with the value
    // it saw and know whether anything else wrote in between.
    private val composerLock = Any()
    private var composerVersion = 0L
    // The initial composer is the draft stored under the restored task and parent key.
    private val composerMutable =
        MutableStateFlow(graph.chatSessions.composer(workspaceId, selected, parent))
    val composerState: StateFlow<ChatComposerState> = composerMutable.asStateFlow()

    // Duplicate asset ids are dropped, keeping the first occurrence; for example ["a","b","a"]
    // becomes ["a","b"].
    fun saveComposer(text: String, assetIds: List<String>) {
        val normalized = assetIds.distinct()
        // Keep the activity only while the text still starts with its prompt.
        val teacherPrefix = composerMutable.value.activityId
            ?.takeIf { text.startsWith(graph.uiCopy["activity.$it"]) }
        val next = ChatComposerState(
            text,
            normalized,
            teacherPrefix,
        )
        // Storage, flow and version change under one lock, so a rollback that compares
        // composerVersion sees every saveComposer that ran after its own clear.
        synchronized(composerLock) {
            graph.chatSessions.saveComposer(workspaceId, selected, parent, next)
            composerMutable.value = next
            composerVersion += 1
        }
    }

    // Photos and photo sessions are keyed by this string: "task:<id>" when a task is selected,
    // else "continuation:<parent>", else "home". For example, no selection and parent "p1" give
    // "continuation:p1".
    fun photoScope(): String = synchronized(composerLock) {
        selected?.let { "task:$it" } ?: parent?.let { "continuation:$it" } ?: "home"
    }

    // Helper for photo question sessions, reviews and question queues in this workspace; its
    // session, review and close calls take the photoScope value.
    private val questionFlow = InlineQuestionFlow(graph, workspaceId)

    init {
        // Drop a saved selection whose records are gone, then recover the selected task.
        action {
            val envelopes = graph.records.records(workspaceId).toList()
            // A saved task id survives only if some record carries it and is either a task record
            // or a confirmed question or submission; otherwise the selection falls back to none.
            selected = selected?.takeIf { id ->
                envelopes.any {
                    it.taskId == id &&
                        (it.ref.kind == "task" ||
                            (it.ref.kind in setOf("question", "submission") &&
                                it.payload["confirmed"] == JsonPrimitive(true)))
                }
            }
            // The parent survives only if a task record with that id still exists.
            parent = parent?.takeIf { id -> envelopes.any { it.ref.kind == "task" && it.ref.id == id } }
            // The pruned ids are stored before the composer is loaded, so the composer comes from
            // the key that remains.
            persistSelection()
            loadComposer()
            val taskId = selected ?: run { read(); return@action }
            // A selection kept only because of confirmed captures has no task record yet, so there
            // is nothing to recover and the state is just rebuilt.
            if (envelopes.none { it.ref.kind == "task" && it.ref.id == taskId }) {
                read()
                return@action
            }
            // Recovery runs before any reply or read, so the state read afterwards reflects the
            // recovered task.
            coordinator.recover(taskId)
            // Without a solver, the newest student message of the task gets the configure-model
            // reply; recordConfigurationReply writes that reply at most once per message.
            if (!solverReady()) {
                envelopes.filter { it.taskId == taskId && it.ref.kind == "message" &&
                    it.payload["role"] == JsonPrimitive("student") }
                    .maxByOrNull(RecordEnvelope::createdAt)
                    ?.let { recordConfigurationReply(it) }
            }
            read()
        }
        // The model stream feeds teacherStream for the life of the scope, and teacher changes
        // reload the state when they concern the selected task.
        scope.launch { coordinator.modelStream.state.collect(::addStudentMessage) }
        scope.launch { coordinator.teacherChanges.collect(::teacherChanged) }
    }

    // Every assignment, including those inside selectQueueConversation and continueTask, also
    // stores the selection.
    var response: String
        get() = responseValue
        set(value) {
            responseValue = value
            persistSelection()
        }

    // Cancelling the scope stops both collectors and any running action job, because all of them
    // are launched in it.
    override fun onCleared() { scope.cancel() }

    private fun persistSelection() {
        graph.chatSessions.select(workspaceId, selected, parent, response)
    }

    private fun loadComposer() {
        synchronized(composerLock) {
            composerMutable.value = graph.chatSessions.composer(workspaceId, selected, parent)
            composerVersion += 1
        }
    }

    // Returns false without starting when none of the asset ids resolve to raw pages, and false
    // when another action is running. The composer is cleared when the action is accepted;
    // keepAlive acquires protection, and deliver=false skips deliverTurn after recognition.
    fun preparePhotoQuestions(
        body: String,
        intent: StudyIntent,
        assetIds: List<String>,
        reader: RecognitionService? = null,
    ): Boolean {
        // With rawOnly, pages already confirmed for the current task and task-level captures are
        // left out, so only unrecognized chat photos of this scope are sent.
        val pages = photoPages(assetIds, rawOnly = true)
        if (pages.isEmpty()) return false
        // Captured before the action, so the catch below checks the session of the conversation
        // that started recognition. The local name hides the coroutine scope field inside this
        // method.
        val scope = photoScope()
        val original = composerMutable.value
        // Stays -1 until onAccepted has cleared the composer; the rollback compares against it.
        var clearedVersion = -1L
        return action(
            {
                // The JVM monitor is reentrant, so saveComposer takes the same lock again on this
                // thread, and the version read right after is the one this clear produced.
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
                // Resolution order is the explicit reader, then the photoRecognition factory, then
                // the graph's service for the pinned skill.
                val recognition = reader ?: photoRecognition?.invoke(pinned) ?: graph.recognitionFor(workspaceId, pinned)
                // A stale review is hidden while the new recognition runs.
                mutable.update { it.copy(photoRecognizing = true, photoReview = null) }
                coordinator.modelStream.publish(ModelStream.Thinking)
                try {
                    questionFlow.prepare(
                        body = body,
                        intent = intent,
                        pages = pages,
                        pin = pinned,
                        recognition = recognition,
                        ownerScope = scope,
                    ) { read() }
                    read()
                } finally {
                    // Runs on success, failure and cancellation, so the recognizing flag never
                    // stays set.
                    mutable.update { it.copy(photoRecognizing = false) }
                }
            } catch (error: Exception) {
                // Put the cleared composer back unless a photo session exists or the composer changed since.
                synchronized(composerLock) {
                    if (questionFlow.session(scope) == null && composerVersion == clearedVersion) {
                        saveComposer(original.text, original.assetIds)
                    }
                }
                // Rethrowing lets actionNext publish the generic error after the composer has been
                // handled.
                throw error
            }
        }
    }

    // Returns whether the action was accepted. Without an open review for this scope nothing
    // happens; a review without a pinned skill ref fails the action, which actionNext shows as the
    // generic error.
    fun confirmPhotoQuestions(selections: List<QuestionSelection>) =
        action(keepAlive = true, deliver = false) {
            val review = questionFlow.review(photoScope()) ?: return@action
            val pinned = review.draft.skillRef
            require(pinned != null) { "Required value was null." }
            val recognition = photoRecognition?.invoke(pinned) ?: graph.recognitionFor(workspaceId, pinned)
            finishPhotoConfirmation(review, recognition.confirmSelected(review.draft, selections), pinned)
        }

    // Confirms the single draft with field edits, which yields exactly one question ref, so
    // finishPhotoConfirmation starts that question at once.
    fun confirmLegacyPhotoQuestion(edits: Map<String, String>) =
        action(keepAlive = true, deliver = false) {
            val review = questionFlow.review(photoScope()) ?: return@action
            val pinned = review.draft.skillRef
            require(pinned != null) { "Required value was null." }
            val recognition = photoRecognition?.invoke(pinned) ?: graph.recognitionFor(workspaceId, pinned)
            finishPhotoConfirmation(review, listOf(recognition.confirm(review.draft, edits)), pinned)
        }

    // The confirmed refs become a new queue for the draft's batch. The queue is selected, its
    // input is ensured, the photo session of this scope is closed, and the selection moves to no
    // task while keeping the composer draft.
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
        // Only a one-question queue starts at once; with several refs the queue waits until
        // startQuestionQueue is called. For example, three confirmed questions leave the first one
        // waiting.
        if (refs.size == 1) {
            startQueueQuestion(queue)
        }
    }

    // The session's saved body and asset ids go back into the composer only when it equals a
    // default ChatComposerState, so text typed meanwhile is never overwritten. The session is
    // closed and the state reloaded in every case.
    fun cancelPhotoQuestions() =
        action {
            questionFlow.session(photoScope())?.let {
                val input = questionFlow.input(it)
                synchronized(composerLock) {
                    if (composerMutable.value == ChatComposerState()) {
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

    // The skill ref stored in the session picks the recognition service again; photoStopped is
    // reset so the stopped notice disappears while retrying.
    fun retryPhotoQuestions(): Boolean = action(keepAlive = true, deliver = false) {
        val envelope = questionFlow.session(photoScope()) ?: return@action
        val ref = Json.decodeFromJsonElement<SkillRef>(envelope.payload.getValue("skillRef"))
        val service = photoRecognition?.invoke(ref) ?: graph.recognitionFor(workspaceId, ref)
        mutable.update { it.copy(photoRecognizing = true, photoStopped = false) }
        coordinator.modelStream.publish(ModelStream.Thinking)
        try {
            questionFlow.retry(service, photoScope())
            read()
        } finally {
            mutable.update { it.copy(photoRecognizing = false) }
        }
    }

    // Does nothing inside the body when there is no current queue, yet the action is still
    // accepted and endRound reloads the state.
    fun startQuestionQueue(): Boolean = action(keepAlive = true) {
        val queue = questionFlow.queues.current(workspaceId)
        if (queue != null) {
            // A paused queue is resumed before its question is started.
            startQueueQuestion(
                if (queue.paused) questionFlow.queues.resume(workspaceId, queue.id) else queue
            )
        }
    }

    // Compares with the caller's expected ref, so a tap made for an older item is ignored once the
    // queue has moved on.
    fun nextQueueQuestion(expected: RecordRef): Boolean = action(keepAlive = true) {
        val queue = questionFlow.queues.current(workspaceId) ?: return@action
        if (queue.currentItem?.questionRef != expected) return@action
        val next = questionFlow.queues.next(workspaceId, queue.id, expected)
        val questionRef = next.currentItem?.questionRef
        // A question is started only when next moved to a different item; with no item left or the
        // same ref, the state is just reloaded.
        if (questionRef != null && questionRef != expected) {
            startQueueQuestion(next)
        } else {
            read()
        }
    }

    // The skip is refused when expected is no longer the current item; otherwise the selection
    // returns to no task so the next question is not opened on the skipped one's conversation.
    fun skipQueueQuestion(expected: RecordRef): Boolean = action {
        val queue = questionFlow.queues.current(workspaceId) ?: return@action
        if (queue.currentItem?.questionRef != expected) return@action
        questionFlow.queues.skip(workspaceId, queue.id, expected)
        selectQueueConversation(null)
        read()
    }

    // With no current queue this only reloads the state.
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
        val waiting = queue.items
            .filter { it.status == QueueItemStatus.WAITING }
            .map { it.questionRef }
            .toMutableList()
        val index = waiting.indexOf(ref)
        // Index 0 is already first and -1 means the ref is not waiting; both leave the order
        // unchanged. For example, waiting [a,b,c] with ref c becomes [a,c,b].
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

    // Moves the current composer draft to the conversation of id. The old key is saved empty, the
    // selection switches, the reply kind resets to MESSAGE, and the same draft is stored under the
    // new key. Nothing happens when id is already selected and no parent is set.
    private fun selectQueueConversation(id: String?) {
        synchronized(composerLock) {
            if (selected != id || parent != null) {
                val value = composerMutable.value
                graph.chatSessions.saveComposer(workspaceId, selected, parent, ChatComposerState())
                selected = id
                parent = null
                response = "MESSAGE"
                persistSelection()
                // The draft captured before the switch is written under the new key and
                // republished, so text typed before a queue question starts is kept.
                graph.chatSessions.saveComposer(workspaceId, selected, parent, value)
                composerMutable.value = value
                composerVersion += 1L
            }
        }
    }

    /**
     * Starts the current item of [queue]: creates its task and opening student message when the
     * task does not exist yet, then either records the configuration reply (solver not ready) or
     * advances the ready task by one turn.
     */
    private suspend fun startQueueQuestion(queue: QuestionQueue) {
        val item = queue.currentItem ?: return
        val question = graph.records.read(workspaceId, item.questionRef)
        // Prefers the task linked to the item, else the question record's task id; when neither
        // exists, requireNotNull fails the action.
        val taskId = item.taskId ?: requireNotNull(question.taskId)
        selectQueueConversation(taskId)
        // started means the task record is absent and must be created here; an existing task is
        // only relinked and possibly advanced.
        val started = graph.records.current(workspaceId, "task", taskId) == null
        if (started) {
            // The queue's skill is bound to the new task key before coordinator.start creates the
            // task.
            graph.skills.bindImported(TaskKey(workspaceId, taskId), queue.skillRef)
            val input = graph.records.current(workspaceId, "question-queue-input", queue.id)
            val body = questionFlow.bodyForQuestion(queue, item.questionRef)
            // The id is a name-based UUID of queue id and question id, so starting the same queue
            // item again writes a message with the same id.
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
                    // originInputRef links the opening message to the queue's photo input; read
                    // hides student messages carrying it while a queue is shown.
                    input?.payload?.get("inputRef")?.let { put("originInputRef", it) }
                },
            )
            coordinator.start(workspaceId, StudyIntent.PROBLEM, first)
        }
        // Linking happens whether or not the task was just created, so the item always points at
        // the task it is shown under.
        questionFlow.queues.linkTask(workspaceId, queue.id, item.questionRef, taskId)
        read()
        val taskAfter = graph.records.current(workspaceId, "task", taskId)
        // Without a solver, the newest student message of the task receives the configure-model
        // reply instead of a model turn.
        if (!solverReady()) {
            graph.records.taskRecords(workspaceId, taskId)
                .lastOrNull { it.ref.kind == "message" && it.payload["role"] == JsonPrimitive("student") }
                ?.let { recordConfigurationReply(it) }
            read()
            return
        }
        // Only a READY task is advanced; any other status just updates the screen.
        if (taskAfter?.payload?.get("status") != JsonPrimitive("READY")) {
            read()
            return
        }
        // The last turn-input names the input to answer; last throws when the task has none, which
        // fails the action.
        val turn = graph.records.taskRecords(workspaceId, taskId).last { it.ref.kind == "turn-input" }
        val turnRef = turn.payload.getValue("inputRef")
        coordinator.advance(taskId, graph.records.read(workspaceId, Json.decodeFromJsonElement<RecordRef>(turnRef)))
        deliverTurn()
        read()
    }

    // Builds the content blocks of a question: its text followed by one image per cropped asset.
    // Crops are cached as a "question-crop" record keyed by question id and revision.
    private fun questionBlocks(question: RecordEnvelope): JsonArray {
        // The cache key joins question id and revision, so "q7" at revision 2 gives "q7-2" and a
        // revised question gets fresh crops.
        val cropId = "${question.ref.id}-${question.ref.revision}"
        val crop = graph.records.current(workspaceId, "question-crop", cropId)
        // A stored crop record is reused as is; otherwise crops are computed from the question's
        // pages and regions and stored.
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
            // True only when the raw record lists two or more questions; a missing raw record or a
            // single question keeps whole pages usable.
            val multipleQuestions = rawQuestions != null && rawQuestions.size > 1
            val cropped = if (regions.isEmpty()) {
                // Without regions whole pages are only usable when the source holds a single question.
                if (multipleQuestions) emptyList() else pages.map { it.selected }
            } else {
                // One crop per page, covering the bounding box of all regions on that page.
                regions.groupBy { it.page }.map { (pageOrder, spans) ->
                    val page = pages.single { it.order == pageOrder }
                    // region[0] and region[1] take the minimum over the spans and region[2] and
                    // region[3] the maximum. For example, spans [10,20,50,60] and [30,5,80,40] on
                    // one page give the box 10,5,80,60.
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
            // The batch key is derived from cropId, matching one crop record per question
            // revision.
            graph.records.appendBatch(workspaceId, listOf(record), "question-crop-$cropId")
            cropped
        }
        // The text block always comes first, followed by one image block per asset in crop order;
        // with no usable crops only the text block remains.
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
        // Uses the captures of the last published state. Chat photos count only in the current
        // photo scope; confirmed captures count only for the shown task and never with rawOnly.
        val photos = state.value.captures.filter { capture ->
            if (capture.ref.kind == "chat-photo") {
                capture.payload["scope"] == JsonPrimitive(photoScope())
            } else {
                !rawOnly && capture.taskId == state.value.taskId
            }
        }
        // Pages of confirmed captures of the shown task, which rawOnly excludes so the same photo
        // is not recognized twice.
        val confirmedAssetIds = state.value.captures
            .filter { it.taskId == state.value.taskId && it.payload["confirmed"] == JsonPrimitive(true) }
            .flatMap { Json.decodeFromJsonElement<List<PhotoPage>>(it.payload.getValue("pages")) }
            .map { it.selected.id }
            .toSet()
        // An id found in several captures takes the page from the last matching capture in the
        // list. Ids that resolve to nothing are dropped, and the renumbering then closes the gap:
        // ids [x, y] with page orders 3 and 1 become orders 0 and 1.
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

    // Returns false without an error when busy, when the scope no longer matches, or when pages is
    // empty; the checks inside the action fail it with the generic error instead.
    fun attachPhotos(pages: List<PhotoPage>, expectedScope: String = photoScope(), replaceAssetId: String? = null): Boolean {
        if (state.value.busy || expectedScope != photoScope() || pages.isEmpty()) return false
        return action {
            // At most eight pages per attachment, and the scope is checked again because the
            // selection may have changed before the body runs.
            require(pages.size <= 8 && expectedScope == photoScope())
            // Both the original and the selected asset of every page must belong to this workspace
            // and resolve to exactly the stored asset ref.
            pages.forEach { page ->
                require(
                    listOf(page.original, page.selected).all {
                        it.workspaceId == workspaceId && graph.assets.resolve(workspaceId, it.id) == it
                    }
                )
            }
            // A random id per attachment, so the same pages attached twice produce two chat-photo
            // records.
            val photoId = UUID.randomUUID().toString()
            val envelope = RecordEnvelope(
                RecordRef("chat-photo", photoId, 1),
                workspaceId,
                state.value.taskId,
                OffsetDateTime.now().toString(),
                buildJsonObject {
                    put("scope", expectedScope)
                    put("pages", Json.encodeToJsonElement<List<PhotoPage>>(pages))
                    replaceAssetId?.let { put("replaces", it) }
                },
            )
            // The scope check, the append and the composer update happen under one lock, so a
            // selection change cannot slip between storing the photo and listing its assets.
            synchronized(composerLock) {
                require(expectedScope == photoScope())
                val current = composerMutable.value
                // replaceAssetId swaps one attachment: composer [a,b] with b replaced by page c
                // becomes [a,c]. A null replaceAssetId removes nothing.
                val withoutReplacement = current.assetIds.filterNot { it == replaceAssetId }
                val nextAssets = (withoutReplacement + pages.map { it.selected.id }).distinct()
                // The composer never holds more than eight assets; exceeding the limit fails the
                // action before anything is stored.
                require(nextAssets.size <= 8)
                graph.records.appendBatch(workspaceId, listOf(envelope), "chat-photo-$photoId")
                saveComposer(current.text, nextAssets)
            }
            read()
        }
    }

    // Attaches the selected crops of a confirmed capture from this workspace to the composer.
    fun attachConfirmed(ref: RecordRef, refreshAfter: Boolean): Boolean {
        // Runs synchronously rather than through action and returns false for every rejected case
        // instead of throwing. Only confirmed questions or submissions of this workspace with a
        // task id qualify.
        if (state.value.busy || ref.kind !in setOf("question", "submission")) return false
        val envelope = runCatching { graph.records.read(workspaceId, ref) }.getOrNull() ?: return false
        if (envelope.workspaceId != workspaceId || envelope.payload["confirmed"] != JsonPrimitive(true)) return false
        val taskId = envelope.taskId ?: return false
        // Refuses a capture of a task other than the selected one. While preparing a continuation,
        // it also refuses the parent's own captures and captures whose task already has a task
        // record.
        if (selected != null && selected != taskId || parent != null && (parent == taskId || graph.records.current(workspaceId, "task", taskId) != null)) return false
        val pages = runCatching {
            Json.decodeFromJsonElement<List<PhotoPage>>(envelope.payload.getValue("pages"))
        }.getOrNull() ?: return false
        if (pages.isEmpty() || pages.any {
                it.selected.workspaceId != workspaceId || it.original.workspaceId != workspaceId
            }) return false
        val current = composerMutable.value
        // With no task selected, the capture's task becomes the selection and the draft stored
        // under the no-task key is reset to empty; the draft then moves under the new key.
        if (selected == null) {
            selected = taskId
            persistSelection()
            graph.chatSessions.saveComposer(workspaceId, null, parent, ChatComposerState())
        }
        // Page ids are appended in id order after the existing attachments; saveComposer removes
        // duplicates, so attaching twice does not repeat ids.
        saveComposer(current.text, current.assetIds + pages.sortedBy { it.selected.id }.map { it.selected.id })
        if (refreshAfter) refresh()
        return true
    }

    private fun action(
        onAccepted: () -> Unit = {},
        keepAlive: Boolean = false,
        deliver: Boolean = true,
        block: suspend () -> Unit,
    ): Boolean {
        // The job starts lazily, only after protection is acquired and `busy` is published.
        if (stopping || operation?.isActive == true) return false
        // Mutable holder for the protection handle, because the handle is acquired after the job
        // object exists but must be closed from inside it.
        val protection = Ref.ObjectRef<Closeable?>()
        val job = scope.launch(start = CoroutineStart.LAZY) {
            actionNext({
                try {
                    runBlockAndDeliver(block, keepAlive, deliver)
                } finally {
                    // After a keepAlive body, whatever the model produced is flushed even when the
                    // body failed; a failed flush is ignored.
                    if (keepAlive) runCatching { coordinator.flushModel() }
                }
            }, keepAlive, deliver, protection)
        }
        operation = job
        // Protection is acquired only for keepAlive work that could reach a model: a ready solver,
        // a selected VISION model or a recognition factory.
        if (keepAlive && (solverReady() || graph.models.selected(ModelRole.VISION) != null || photoRecognition != null)) {
            try {
                protection.element = graph.generation.acquire(job)
            } catch (thrown: Exception) {
                job.cancel()
                operation = null
                mutable.update { it.copy(error = graph.uiCopy["chat.error.generic"]) }
                Log.w("GenerationService", "Background protection could not start", thrown)
                return false
            }
        }
        // An exception from onAccepted undoes the acceptance by closing protection and cancelling
        // the job, then propagates to the caller instead of becoming a screen error.
        try {
            onAccepted()
        } catch (thrown: Exception) {
            protection.element?.close()
            job.cancel()
            operation = null
            throw thrown
        }
        // Begin the model round synchronously before the launch body receives control.
        coordinator.modelStream.roundStarted()
        // busy and turnActive are published before the job starts, so the screen shows busy before
        // any body code runs. turnActive mirrors keepAlive.
        mutable.update { it.copy(error = null, busy = true, turnActive = keepAlive) }
        job.start()
        // true means accepted; the body's outcome appears only in the state.
        return true
    }

    // Acknowledges pending records while the selected task awaits display, for at most 32 rounds.
    private suspend fun deliverTurn() {
        // Works on the selection at call time; without a selected task there is nothing to
        // deliver.
        val task = selected ?: return
        repeat(32) {
            coroutineContext.ensureActive()
            val records = graph.records.records(workspaceId).toList()
            // Exam tasks are never acknowledged here.
            if (task in examTaskIds(records)) return
            // A missing task record or duplicate task records end the loop without error.
            val current = records.singleOrNull { it.ref.kind == "task" && it.ref.id == task } ?: return
            if (current.payload["status"] != JsonPrimitive("AWAITING_DISPLAY")) return
            val pending =
                current.payload["pending"]?.let { Json.decodeFromJsonElement<List<RecordRef>>(it) }
                    ?: emptyList()
            if (pending.isEmpty()) return
            // The state is rebuilt before each acknowledgement, so the pending records are
            // published, and again after it, so the follow-up status is shown.
            read()
            coordinator.acknowledgePublished(task, pending)
            read()
        }
        // Reached only when the task stayed AWAITING_DISPLAY with pending refs through all 32
        // rounds; the error fails the action with the generic message.
        error("Publication continuation limit exceeded")
    }

    fun refresh() = action { read() }

    fun newTask() {
        // Captured before onAccepted clears the selection, so the session closed below belongs to
        // the conversation being left.
        val photoScope = photoScope()
        action(
            onAccepted = {
                selected = null
                parent = null
                response = "MESSAGE"
                persistSelection()
                loadComposer()
                val retained = state.value
                mutable.value = LearningUiState(
                    progress = graph.uiCopy["chat.progress.idle"],
                    tasks = retained.tasks,
                    captures = retained.captures,
                    stage = retained.stage,
                    grade = retained.grade,
                )
            },
        ) {
            questionFlow.queues.deselect(workspaceId)
            questionFlow.close(photoScope)
            read()
        }
    }

    // Blank text with no assets is refused before any action. Refusal here returns false; failures
    // later inside the body surface as the generic error.
    fun submit(text: String, intent: StudyIntent?, assetIds: List<String>): Boolean {
        if (text.isBlank() && assetIds.isEmpty()) return false
        val queue = state.value.questionQueue
        // While a queue is paused or its current item is still waiting, free input is refused so
        // it cannot bypass the queue.
        if (queue?.paused == true || queue?.currentItem?.status == QueueItemStatus.WAITING) return false
        val selectedIntent = intent ?: state.value.intent
        val rawReply = this.response
        // Selection and composer are read together under the lock; the rollback later compares
        // against these values.
        val (oldTaskId, oldParentTaskId, previousComposer) = synchronized(composerLock) {
            Triple(selected, parent, composerMutable.value)
        }
        var commitStarted = false
        var optimisticVersion = -1L
        // The composer is cleared as soon as the action is accepted, and optimisticVersion records
        // that clear so the catch can tell whether anything wrote after it.
        return action({
            synchronized(composerLock) {
                graph.chatSessions.saveComposer(workspaceId, oldTaskId, oldParentTaskId, ChatComposerState())
                composerMutable.value = ChatComposerState()
                composerVersion += 1
                optimisticVersion = composerVersion
            }
        }, true) {
            try {
                // Pending display work of the current turn is finished before a new input is
                // recorded.
                if (solverReady()) deliverTurn()
                val allRecords = graph.records.records(workspaceId).toList()
                // Confirmed captures whose pages contain one of the sent assets, as original or
                // selected id, limited to the selected task when one is selected.
                val selectedSubmission = allRecords.filter { record ->
                    record.ref.kind in setOf("question", "submission") &&
                        record.payload["confirmed"] == JsonPrimitive(true) &&
                        (selected == null || record.taskId == selected) &&
                        record.payload["pages"]?.let { Json.decodeFromJsonElement<List<PhotoPage>>(it) }?.any {
                            it.selected.id in assetIds || it.original.id in assetIds
                        } == true
                }
                // Selected ids already covered by a confirmed capture; pendingPhotos below skips
                // them so a photo is not sent twice.
                val capturedAssets = selectedSubmission
                    .flatMap { Json.decodeFromJsonElement<List<PhotoPage>>(it.payload.getValue("pages")) }
                    .map { it.selected.id }.toSet()
                // Chat photos in the current scope that add at least one sent asset not covered by
                // a confirmed capture.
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
                // Every sent asset id must come from one of these records, so an id from another
                // scope or task fails the action.
                require(assetIds.all(allowed::contains))
                val selectedTaskIds = selectedSubmission.mapNotNull { it.taskId }.distinct()
                // All matched captures must belong to at most one task.
                require(selectedTaskIds.size <= 1)
                // A COMPLETE old task is not reused: the message starts a new task that continues
                // it.
                val completedParent = oldTaskId?.takeIf { id ->
                    allRecords.any {
                        it.ref.kind == "task" &&
                            it.ref.id == id &&
                            it.payload["status"] == JsonPrimitive("COMPLETE")
                    }
                }
                val linkedParent = oldParentTaskId ?: completedParent
                // For example, with T1 COMPLETE and a submission of T1 attached, the target is a
                // fresh id and T1 becomes the parent; the check below passes because the captures'
                // task equals completedParent.
                val targetTaskId = if (completedParent != null) UUID.randomUUID().toString()
                    else selected ?: selectedTaskIds.singleOrNull() ?: UUID.randomUUID().toString()
                require(selectedTaskIds.isEmpty() || selectedTaskIds.single() == targetTaskId ||
                    selectedTaskIds.single() == completedParent)
                val task = allRecords.firstOrNull { it.ref.kind == "task" && it.ref.id == targetTaskId }
                // An existing target task must have the same intent as the one being sent.
                require(task == null || task.payload["intent"] == JsonPrimitive(selectedIntent.name))

                // A blank MESSAGE that carries a submission with steps is sent as an ATTEMPT, so a
                // bare photo of worked steps counts as an attempt.
                val structuredKind = if (
                    rawReply == "MESSAGE" && text.isBlank() && records.any {
                        it.ref.kind == "submission" &&
                            it.payload["steps"]?.jsonArray?.isNotEmpty() == true
                    }
                ) "ATTEMPT" else rawReply
                // A READY task without a draft variable that already got a configure-model reply
                // is paused before the new input now that a solver is ready.
                if (solverReady() &&
                    task?.payload?.get("status") == JsonPrimitive("READY") &&
                    task?.payload?.get("variables")?.jsonObject?.get("_draft") == null &&
                    allRecords.any {
                        it.taskId == targetTaskId &&
                            it.payload["hostAction"] == JsonPrimitive("configure-model")
                    }
                ) coordinator.pause(targetTaskId)
                // A blank ATTEMPT or SOLVED must carry a submission with steps.
                if (structuredKind in setOf("ATTEMPT", "SOLVED") && text.isBlank()) {
                    require(records.any {
                        it.ref.kind == "submission" &&
                            it.payload["steps"]?.jsonArray?.isNotEmpty() == true
                    })
                }

                // A random message id, so each send creates a new message record.
                val envelope = RecordEnvelope(
                    RecordRef("message", UUID.randomUUID().toString(), 1),
                    workspaceId, targetTaskId, OffsetDateTime.now().toString(),
                    buildJsonObject {
                        put("body", text); put("role", "student"); put("displayed", true)
                        put("response", structuredKind)
                        previousComposer.activityId?.let { put("activityId", it) }
                        put("sourceRefs", Json.encodeToJsonElement(records.map { it.ref }))
                        put("assetIds", Json.encodeToJsonElement(assetIds))
                        // Only pages from not-yet-recognized chat photos are stored on the
                        // message, one per selected id and renumbered from zero; read later uses
                        // them to detect a pending photo input.
                        if (pendingPhotos.isNotEmpty()) {
                            val persisted = pendingPhotos
                                .flatMap { Json.decodeFromJsonElement<List<PhotoPage>>(it.payload.getValue("pages")) }
                                .filter { it.selected.id in assetIds }
                                .distinctBy { it.selected.id }
                                .mapIndexed { index, page -> page.copy(order = index) }
                            put("pages", Json.encodeToJsonElement(persisted))
                        }
                        linkedParent?.let { put("parentTaskId", it) }
                    },
                )
                // A new task is created either as a continuation of linkedParent or as a fresh
                // task with the chosen intent; for an existing task the message is only recorded
                // below.
                if (task == null) {
                    if (linkedParent != null) coordinator.startLinkedContinuation(linkedParent, envelope)
                    else coordinator.start(workspaceId, selectedIntent, envelope)
                    // Once the task has been started, the composer is no longer rolled back,
                    // because the input is already stored.
                    commitStarted = true
                }
                // Uses the stored copy when start wrote the message, otherwise the envelope that
                // recordInput will store.
                val inputRecord = try {
                    graph.records.read(workspaceId, envelope.ref)
                } catch (missing: NoSuchElementException) {
                    envelope
                }
                coordinator.recordInput(targetTaskId, inputRecord)
                // For an existing task the input must be readable after recordInput; if the read
                // throws, commitStarted stays false and the composer is restored.
                if (!commitStarted) {
                    graph.records.read(workspaceId, envelope.ref)
                    commitStarted = true
                }
                // Whatever the composer holds now, including text typed after the clear, moves
                // from the old conversation key to the target task's key.
                synchronized(composerLock) {
                    val sent = composerMutable.value
                    graph.chatSessions.saveComposer(workspaceId, oldTaskId, oldParentTaskId, ChatComposerState())
                    selected = targetTaskId
                    // A newly started continuation carries its parent in the message, so the
                    // selection no longer needs it.
                    if (task == null && linkedParent != null) parent = null
                    persistSelection()
                    graph.chatSessions.saveComposer(workspaceId, selected, parent, sent)
                    composerMutable.value = sent
                    composerVersion += 1
                }
                // The state is published with the new message before the model turn begins.
                read()
                // A model turn starts only with a solver and no unrecognized photos. With a solver
                // and pending photos the reply uses "capture.noModel"; without a solver it uses
                // "model.required".
                if (solverReady() && pendingPhotos.isEmpty()) coordinator.advance(targetTaskId, inputRecord)
                else recordConfigurationReply(
                    inputRecord,
                    if (solverReady()) "capture.noModel" else "model.required",
                )
            } catch (error: Exception) {
                // Restore the cleared composer unless the input was committed or the composer changed meanwhile.
                if (!commitStarted) synchronized(composerLock) {
                    // The composer is restored only when no write happened after the clear and the
                    // conversation is still the one the input was typed in.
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
        // An existing reply for this message ends the method, so repeated calls from init,
        // continueTask or submit add nothing.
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

    // Switches to the task and loads its composer. Without a solver it only ensures the
    // configure-model reply for the newest student message.
    fun continueTask(taskId: String): Boolean = action(keepAlive = true) {
        selected = taskId
        parent = null
        response = "MESSAGE"
        loadComposer()
        if (!solverReady()) {
            graph.records.records(workspaceId).filter {
                it.taskId == taskId &&
                    it.ref.kind == "message" &&
                    it.payload["role"] == JsonPrimitive("student")
            }.maxByOrNull { it.createdAt }?.let { recordConfigurationReply(it) }
            read()
            return@action
        }
        // Recovery comes before the decision, and its status decides whether the saved input is
        // replayed.
        val recovered = coordinator.recover(taskId)
        read()
        // A student photo message still waiting for confirmed captures blocks the model turn; the
        // user must confirm the photos first.
        if (mutable.value.pendingPhotoInput != null) return@action
        if (recovered.status == TaskStatus.READY) {
            val taskRecords = graph.records.records(workspaceId).filter {
                it.taskId == taskId
            }.toList()
            // The newest turn-input gives the input to replay; maxBy throws when there is none,
            // and single throws unless exactly one record matches, both failing the action.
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

    // Allowed only when nothing runs and the shown task is COMPLETE or UNAVAILABLE. The shown task
    // becomes the parent of a new, not-yet-created task; runs synchronously without an action.
    fun prepareLinkedContinuation() {
        if (mutable.value.busy || (!mutable.value.missingSkill && !mutable.value.canFollowUp)) return
        parent = selected
        selected = null
        response = "MESSAGE"
        loadComposer()
        // The fresh state keeps the list, captures, intent, messages, phase and knowledge so the
        // parent's conversation stays visible while the continuation progress text shows.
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

    // Stopping a photo recognition only cancels the running job; stopping is reset once the job
    // has finished.
    fun pause() {
        if (mutable.value.photoRecognizing) {
            if (stopping) return
            stopping = true
            val current = operation
            scope.launch {
                current?.cancelAndJoin()
                stopping = false
            }
            return
        }
        // A task stop needs a selected task with a task record; repeated taps while stopping are
        // ignored.
        val taskId = selected ?: return
        graph.records.current(workspaceId, "task", taskId) ?: return
        if (stopping) return
        stopping = true
        val current = operation
        scope.launch {
            current?.cancelAndJoin()
            // The running action is cancelled and joined first, so the loop below sees the last
            // model requests that action made.
            var snapshot = coordinator.readModel(taskId)
            // Each pass cancels the latest SENT request. The loop ends when a cancel succeeds,
            // when no SENT request remains, or when the latest SENT request is still the same one,
            // so it cannot spin on a request that will not cancel.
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
            // The coordinator is paused only when the latest task state is not already PAUSED.
            if (coordinator.readModel(taskId).tasks.lastOrNull()?.status !=
                TaskStatus.PAUSED
            ) {
                coordinator.pause(taskId)
            }
            // Cleared here as well because no action is running after the join, and the state is
            // then reloaded.
            operation = null
            stopping = false
            read()
        }
    }

    // Refused while a photo message waits for confirmation, when the task is not interrupted, or
    // without a solver.
    fun resumeInterrupted(): Boolean {
        if (mutable.value.pendingPhotoInput != null) return false
        if (!mutable.value.interrupted || !solverReady()) return false
        val taskId = selected ?: return false
        return action(keepAlive = true) {
            val recovered = coordinator.recover(taskId)
            val stored = graph.records.current(workspaceId, "task", taskId) ?: return@action
            val payload = stored.payload
            val wait = payload["variables"]?.jsonObject?.get("_wait")
                ?.jsonPrimitive?.contentOrNull
            // A model wait in a retryable status repeats the model call.
            if (canRetry(wait, recovered.status)) {
                coordinator.retryModelExplicitly(taskId)
            } else if (
                wait == "tool" &&
                recovered.status in setOf(
                    TaskStatus.PAUSED,
                    TaskStatus.RESULT_UNKNOWN,
                )
            ) {
                // A RESULT_UNKNOWN tool wait is paused first, because the explicit local
                // continuation is applied to a paused task.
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
                // A READY task, or a PAUSED one that waits for nothing or paused from READY while
                // waiting for the student, replays its saved input. Any other combination does
                // nothing.
                advanceSavedInput(taskId)
            }
        }
    }

    /** Resumes a saved student photo input once all its assets are selected pages of confirmed questions or submissions. */
    fun resumeSavedPhotoInput(ref: RecordRef): Boolean = action(keepAlive = true) {
        // Requires a selected task; a missing selection fails the action.
        val taskId = requireNotNull(selected)
        val input = graph.records.read(workspaceId, ref)
        require(input.taskId == taskId && input.payload["role"] == JsonPrimitive("student"))
        val assets = input.payload.getValue("assetIds").jsonArray.map { it.jsonPrimitive.content }.toSet()
        val photoIds = graph.records.taskRecords(workspaceId, taskId)
            .filter { it.ref.kind in setOf("question", "submission") && it.payload["confirmed"] == JsonPrimitive(true) }
            .flatMap { Json.decodeFromJsonElement<List<PhotoPage>>(it.payload.getValue("pages")) }
            .map { it.selected.id }.toSet()
        // Every asset of the input must be a selected page of a confirmed capture of the task. An
        // input without assets also fails, so a plain text message cannot be pushed through this
        // path.
        require(assets.isNotEmpty() && photoIds.containsAll(assets))
        coordinator.advance(taskId, input)
        read()
    }

    /** Advances the task with the input recorded for its current request, if there is one. */
    internal suspend fun advanceSavedInput(taskId: String) {
        val turns = graph.records.taskRecords(workspaceId, taskId)
        val turn = graph.records.current(workspaceId, "task", taskId) ?: return
        // The task's requestId names the turn-input to use; a missing request id, turn-input or
        // inputRef ends the method quietly.
        val requestId = turn.payload?.get("requestId")?.jsonPrimitive?.contentOrNull ?: return
        val input = turns.lastOrNull { it.ref.kind == "turn-input" && it.ref.id == requestId } ?: return
        val ref = Json.decodeFromJsonElement<RecordRef>(input.payload?.get("inputRef") ?: return)
        coordinator.advance(taskId, graph.records.read(workspaceId, ref))
    }

    /** Pauses the selected task and restarts its student request as a new task under the corrected intent. */
    fun correctIntent(intent: StudyIntent) {
        // Ignored while busy or when the intent is unchanged.
        if (state.value.busy || intent == state.value.intent) return
        val previous = selected ?: return
        action(keepAlive = true) {
            // The old task is paused before the replacement starts, so both never run at the same
            // time.
            coordinator.pause(previous)
            // Uses the first student message among the shown messages; without one the require
            // fails the action.
            val request = state.value.messages.firstOrNull { it.payload["role"] == JsonPrimitive("student") }
            require(request != null)
            val refs = request.payload["sourceRefs"]?.let { Json.decodeFromJsonElement<List<RecordRef>>(it) }.orEmpty()
            // Every source the message cites must be confirmed.
            val draft = refs.map { graph.records.read(workspaceId, it).also { envelope ->
                require(envelope.payload["confirmed"] == JsonPrimitive(true))
            } }
            val payload = buildJsonObject {
                // Every field of the original message is copied, then parentTaskId and
                // correctedFrom are added.
                request.payload.forEach { (key, value) -> put(key, value) }
                put("parentTaskId", previous)
                put("correctedFrom", Json.encodeToJsonElement(request.ref))
                // Without sources the copied blocks and pages stay as they were.
                if (draft.isNotEmpty()) {
                    // Text blocks and pages are rebuilt from the confirmed source records.
                    val lines = (listOf(request.payload.getValue("body").jsonPrimitive.content) +
                        draft.flatMap { listOf(it.payload["questionText"]?.jsonPrimitive?.content.orEmpty()) +
                            (it.payload["steps"]?.jsonArray.orEmpty()).map { step -> step.jsonObject.getValue("text").jsonPrimitive.content } }).filter(String::isNotBlank)
                    // For example, body "help", question text "2x=4" and one step "x=2" give three
                    // text blocks in that order; blank lines are skipped.
                    put("blocks", buildJsonArray { lines.forEach { line -> add(buildJsonObject { put("type", "text"); put("markdown", line) }) } })
                    // Pages from all sources are merged and repeated pages dropped.
                    put("pages", Json.encodeToJsonElement(draft.flatMap { Json.decodeFromJsonElement<List<PhotoPage>>(it.payload.getValue("pages")) }.distinct()))
                }
            }
            // New message and task ids keep the corrected request apart from the paused one.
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
            // Advances with the new message when a solver is ready, otherwise records the
            // configuration reply for it.
            if (solverReady()) coordinator.advance(requireNotNull(selected), corrected)
            else recordConfigurationReply(corrected)
        }
    }

    fun chooseTeacher(id: String) {
        val groupId = selected ?: return
        // Runs in the scope so the previous action can be awaited first. If action refuses, for
        // example while stopping, the choice is silently dropped.
        scope.launch {
            operation?.cancelAndJoin()
            // busy is cleared right after the old action ends, before the new action sets it
            // again.
            mutable.update { it.copy(busy = false, error = null) }
            // rebuild=false is passed to the coordinator; applyTeacher then moves the selection to
            // the task the result names.
            action(keepAlive = true) { applyTeacher { coordinator.chooseTeacher(groupId, id, rebuild = false) } }
        }
    }

    fun chooseAuxiliaryTeacher(id: String?) {
        val groupId = selected ?: return
        scope.launch {
            operation?.cancelAndJoin()
            mutable.update { it.copy(busy = false, error = null) }
            action(keepAlive = true) { applyTeacher { coordinator.setAuxiliaryTeachers(groupId, listOfNotNull(id), rebuild = false) } }
        }
    }

    fun saveCourse(details: CourseDetails): Boolean = action {
        // single fails the action unless exactly one listed teacher has the current teacher id.
        val profile = state.value.teachers.single { it.id == state.value.teacherId }
        // The stage comes from the task header when one is shown, otherwise from the workspace
        // grade.
        LearningSupport(graph.records).saveCourse(
            workspaceId,
            state.value.header?.stage ?: state.value.stage,
            profile.subjectId,
            details,
        )
        read()
    }

    fun prepareActivity(id: String) {
        val activity = SpecialistActivities.forTeacher(state.value.teacherId.orEmpty())
            .singleOrNull { it.id == id } ?: return
        // The composer text becomes the activity prompt while the attachments stay; the lock block
        // below then records the activity id.
        saveComposer(graph.uiCopy["activity.${activity.id}"], composerState.value.assetIds)
        synchronized(composerLock) {
            val updated = composerMutable.value.copy(activityId = activity.id)
            graph.chatSessions.saveComposer(workspaceId, selected, parent, updated)
            composerMutable.value = updated
            composerVersion += 1
        }
    }

    fun retryExplicitly(): Boolean = action(keepAlive = true) {
        coordinator.retryModelExplicitly(requireNotNull(selected))
    }

    fun continueLocal(): Boolean = action(keepAlive = true) {
        coordinator.continueLocalExplicitly(requireNotNull(selected))
    }

    fun acknowledgeDisplayed(taskId: String, refs: List<RecordRef>) {
        // Only refs that read currently lists as pending can be acknowledged, and only for the
        // selected task.
        if (taskId != selected || refs.isEmpty() || !state.value.pending.containsAll(refs)) return
        // Displayed refs grouped by the task of the message they point to.
        val byTeacher = refs.groupBy { ref ->
            requireNotNull(state.value.messages.single { it.ref == ref }.taskId)
        }
        // Protection and the model flush are needed only when one of the refs was not yet
        // delivered; otherwise a plain action acknowledges them.
        val notify = state.value.messages.any { message ->
            message.ref in refs && message.payload["delivered"] != JsonPrimitive(true)
        }
        // The acknowledgement is grouped by the task of each message, which can be any task of the
        // shown chain.
        action(keepAlive = notify) { acknowledgeDelivered(byTeacher) }
    }

    fun exportProgress(): Boolean = action { enqueueProgress() }

    private fun enqueueProgress() {
        val snapshot = graph.snapshots.build(
            workspaceId,
            requireNotNull(selected),
            mode = ExportMode.PROGRESS,
        )
        graph.exportScheduler.enqueue(workspaceId, snapshot.id)
    }

    fun exportComplete(): Boolean = action {
        // The newest completion record of the selected task decides the export.
        val completion = graph.records.records(workspaceId).toList()
            .filter { it.taskId == selected && it.ref.kind == "completion" }
            .maxByOrNull { it.createdAt }
        // 没有完成记录时改为导出进度。
        // Inside this action, exportProgress() would be refused as a second action.
        if (completion == null) {
            enqueueProgress()
            return@action
        }
        val snapshot = graph.snapshots.build(
            workspaceId,
            requireNotNull(selected),
            completion.ref,
            ExportMode.COMPLETE,
        )
        graph.exportScheduler.enqueue(workspaceId, snapshot.id)
    }

    fun retryExport(snapshotId: String): Boolean = action {
        // Only snapshots the state lists for the shown thread can be enqueued again.
        require(state.value.exports.any { it.snapshotId == snapshotId })
        graph.exportScheduler.enqueue(workspaceId, snapshotId)
    }

    // 任务已有老师回复时，写入学科、标题和年级元数据。
    internal fun writeTaskMetadata() {
        val taskId = selected ?: return
        // Failures are logged and swallowed so a missing subject or title never fails the
        // surrounding action; cancellation is rethrown.
        try {
            val records = graph.records.records(workspaceId).toList()
            if (records.none { it.ref.kind == "task" && it.ref.id == taskId }) return
            val taskRecords = records.filter { it.taskId == taskId }
            if (taskRecords.none {
                    it.ref.kind == "message" && it.payload["role"] == JsonPrimitive("teacher")
                }) return
            val exercises = records.filter {
                it.ref.kind == "practice-item" && it.payload["parentTaskId"] == JsonPrimitive(taskId)
            }
            val knowledge = records.filter {
                it.ref.kind == "knowledge-evidence" && it.taskId == taskId
            }
            val grade = graph.profiles.currentGrade(workspaceId)
            val task = records.single { it.ref.kind == "task" && it.ref.id == taskId }
            val binding = task.payload["teacherBinding"] as? JsonObject
            // A subject from the task's teacher binding wins; otherwise it is inferred from the
            // knowledge ids, and a failed inference leaves it null.
            val subjectId = binding?.get("subjectId")?.jsonPrimitive?.contentOrNull
                ?: runCatching {
                    subjectFor(knowledgeIds(taskRecords, exercises, knowledge), grade.stage, taskId)
                }.getOrNull()
            TaskMetadataWriter.save(
                graph.records,
                workspaceId,
                taskId,
                subjectId = subjectId,
                title = taskTitleOf(taskRecords),
                stage = grade.stage,
                grade = grade.grade,
            )
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            Log.w("TaskMetadata", "任务元数据未写入：$taskId", failure)
        }
    }

    // A subject is returned only when all candidates that resolve agree on one; candidates that
    // fail to resolve are skipped, and disagreement or no result gives null.
    private fun subjectFor(knowledgeIds: List<String>, stage: Stage, taskId: String): String? =
        subjectCandidates(knowledgeIds).mapNotNull { concept ->
            runCatching {
                SubjectResolver.resolve(concept, stage, teachingBundle(taskId))
            }.getOrNull()
        }.distinct().singleOrNull()

    private fun teachingBundle(taskId: String): TeachingBundle {
        // A cache hit needs the same task id; a bundle for another task is replaced by the new
        // one.
        loadedBundle?.takeIf { it.first == taskId }?.let { return it.second }
        val bundle = graph.skills.teaching(
            TaskKey(workspaceId, taskId),
            graph.teachingKeys,
            graph.updateCapabilities,
        )
        loadedBundle = taskId to bundle
        return bundle
    }

    // Every id is kept and labelled from the catalog, falling back to the id itself; an empty id
    // list skips the catalog lookup.
    private fun knowledgePoints(ids: List<String>): List<KnowledgePoint> = if (ids.isEmpty()) emptyList() else {
        val catalog = runCatching {
            // The catalog comes from the selected task when it has a task record, else from the
            // parent; without either, or when any step fails, every label is the raw id.
            val taskId = selected
                ?.takeIf { graph.records.current(workspaceId, "task", it) != null }
                ?: parent
                ?: return@runCatching emptyMap()
            val stage = graph.profiles.currentGrade(workspaceId).stage
            val subjectId = subjectFor(ids, stage, taskId)
            if (subjectId == null) emptyMap() else LearningCatalog(teachingBundle(taskId), stage).concepts(subjectId)
        }.getOrNull() ?: emptyMap()
        ids.map { KnowledgePoint(it, catalog[it] ?: it) }
    }

    // Rebuilds the learning screen state from the stored records, the open question queue
    // and the photo review, then publishes it to the state flow.
    fun read() {
        // A queue belongs to the chain when one of its items points at a task of the chain,
        // either directly or through the record of its question.
        fun belongs(ids: Set<String>, records: List<RecordEnvelope>, candidate: QuestionQueue) =
            candidate.items.any { item ->
                item.taskId in ids || records.any {
                    it.ref == item.questionRef && it.taskId in ids
                }
            }

        // The UI copy is read once and used for every label below.
        val previous = graph.uiCopy
        val all = graph.records.records(workspaceId).toList()
        var q = questionFlow.queues.current(workspaceId)
        var review = questionFlow.review(photoScope())
        // An open review whose batch already has a queue is finished: the queue is selected, the
        // session closed and the conversation moved to its current item's task.
        if (review != null) {
            val batchRef = review.draft.ref
            val reviewed = all.filter { it.ref.kind == "question-queue" }
                .map { Json.decodeFromJsonElement<QuestionQueue>(it.payload) }
                .singleOrNull { it.batchRef == batchRef }
            if (reviewed != null) {
                questionFlow.ensureQueueInput(review, reviewed)
                questionFlow.queues.select(workspaceId, reviewed.id)
                questionFlow.close(photoScope())
                selectQueueConversation(reviewed.currentItem?.taskId)
                q = reviewed
                review = null
            }
        }
        val taskIds = practiceChain(all, selected)
        // When a task is shown but the current queue is not part of its chain, exactly one queue
        // of the chain is selected; with none or several the current queue stays.
        if (selected != null && (q == null || !belongs(taskIds, all, q))) {
            val queueEnvelopes = all.filter { it.ref.kind == "question-queue" }
                .map { Json.decodeFromJsonElement<QuestionQueue>(it.payload) }
            val owner = queueEnvelopes.singleOrNull { belongs(taskIds, all, it) }
            if (owner != null) {
                questionFlow.queues.select(workspaceId, owner.id)
                q = owner
            }
        }
        // An unpaused current item without a linked task is linked once its question record has a
        // task with a task record.
        val queueItem = q?.takeIf { !it.paused }?.currentItem?.takeIf { it.taskId == null }
        val queueTask = queueItem?.let { item -> all.singleOrNull { it.ref == item.questionRef }?.taskId }
        if (queueItem != null && queueTask != null && all.any {
                it.ref.kind == "task" && it.ref.id == queueTask
            }) {
            q = questionFlow.queues.linkTask(workspaceId, q!!.id, queueItem.questionRef, queueTask)
        }
        val taskForStatus = all.firstOrNull { it.ref.kind == "task" && it.ref.id == selected }
        // The current item is marked explained when it is the selected task and that task is
        // COMPLETE.
        if (q?.currentItem?.taskId == selected && selected != null &&
            taskForStatus?.payload?.get("status") == JsonPrimitive("COMPLETE") &&
            q?.currentItem?.status != QueueItemStatus.EXPLAINED) {
            q = questionFlow.queues.markExplained(workspaceId, q!!.id, q.currentItem!!.questionRef)
        }
        // With a conversation open, a queue outside its chain is not shown.
        if (q != null && (selected != null || parent != null) && !belongs(taskIds, all, q)) q = null
        // When the selected id has no task record yet, as for a new continuation or a capture-only
        // selection, the parent's conversation is shown.
        val viewedParent = if (taskForStatus == null) parent ?: selected else selected
        val taskEnvelopes = all.filter { it.ref.kind == "task" }.sortedByDescending { it.createdAt }
        // Tasks are listed newest first, each with a listPreview from its first non-teacher
        // message or question: the body when not blank, otherwise the question text, otherwise
        // empty.
        val tasks = taskEnvelopes.map { guard ->
            val firstFriction = all.filter {
                it.taskId == guard.ref.id && it.ref.kind in setOf("message", "question") &&
                    it.payload?.get("role") != JsonPrimitive("teacher")
            }.minByOrNull { it.createdAt }
            guard.copy(
                payload = JsonObject(
                    guard.payload +
                        ("listPreview" to JsonPrimitive(
                            firstFriction?.payload?.get("body")?.jsonPrimitive?.contentOrNull?.takeIf {
                                it.isNotBlank()
                            } ?: firstFriction?.payload?.get("questionText")?.jsonPrimitive?.contentOrNull.orEmpty()
                        ))
                )
            )
        }
        val viewedTask = tasks.firstOrNull { it.ref.id == viewedParent }
        val status = taskForStatus?.payload?.get("status")?.jsonPrimitive?.contentOrNull?.let { TaskStatus.valueOf(it) }
        val isExam = selected != null && selected in examTaskIds(all)
        // Records of the shown task and of the selected task, used for the title, exports, request
        // state and photo input.
        val sourceThread = all.filter { it.taskId == viewedParent || it.taskId == selected }
        val recoveryTasks = practiceChain(all, viewedParent)
        val activeQueueItems = q?.items.orEmpty()
        // The chains of tasks linked to queue items are added, so the queue's conversations show
        // in one thread.
        val conversationTasks = recoveryTasks + activeQueueItems.mapNotNull { it.taskId }
            .flatMap { practiceChain(all, it) }
        // The photo inputs of the queue and of the open session are shown even though they belong
        // to no task of the chain.
        val photoRefs = buildSet<RecordRef> {
            val current = q
            if (current != null) {
                all.singleOrNull { it.ref.kind == "question-queue-input" && it.ref.id == current.id }
                    ?.payload?.get("inputRef")
                    ?.let { add(Json.decodeFromJsonElement<RecordRef>(it)) }
            }
            questionFlow.session(photoScope())?.payload?.get("inputRef")
                ?.let { add(Json.decodeFromJsonElement<RecordRef>(it)) }
        }
        // While a queue is shown, student messages carrying originInputRef, the opening messages
        // of queue questions, are hidden in favour of the queue view.
        val sourceEnvelopes = all.filter { source ->
            source.ref in photoRefs ||
                source.taskId in conversationTasks &&
                (
                    q == null || source.ref.kind != "message" ||
                        source.payload?.get("role") != JsonPrimitive("student") ||
                        source.payload?.get("originInputRef") == null
                    )
        }
        // Verified teacher messages not yet displayed become pending hints; exam tasks never get
        // any.
        val hintReminders = if (isExam) {
            emptyList()
        } else {
            sourceEnvelopes.filter { guard ->
                guard.taskId in recoveryTasks && guard.ref.kind == "message" &&
                    guard.payload?.get("role") == JsonPrimitive("teacher") &&
                    guard.payload?.get("verified") == JsonPrimitive(true) &&
                    guard.payload?.get("displayed") == JsonPrimitive(false)
            }.map { it.ref }
        }
        val examEntry = sourceThread.any { it.ref.kind == "message" && it.payload?.get("examRef") != null }
        // Messages show when available or when they are verified pending hints, captures only when
        // confirmed, and every other record kind is hidden; the result is ordered oldest first.
        val visibleEnvelopes = sourceEnvelopes.filter { source ->
            when (source.ref.kind) {
                "message" -> source.isAvailableMessage() || source.ref in hintReminders &&
                    source.payload?.get("verified") == JsonPrimitive(true)
                "question", "submission" -> source.payload?.get("confirmed") == JsonPrimitive(true)
                else -> false
            }
        }.sortedBy { it.createdAt }
        val stream = taskStream(all, viewedParent)
        // Practice refs are collected from teacher messages of the shown chain; elements that do
        // not decode are skipped.
        val practiceRefs = stream.filter { it.payload["role"] == JsonPrimitive("teacher") }
            .flatMap { message ->
                (message.payload["practiceRefs"] as? JsonArray).orEmpty().mapNotNull { element ->
                    runCatching { Json.decodeFromJsonElement<RecordRef>(element) }.getOrNull()
                }
            }.toSet()
        val practiceItems = all.filter { it.ref.kind == "practice-item" && it.ref in practiceRefs }
        val evidence = taskEvidence(all, viewedParent)
        val knowledge = knowledgePoints(knowledgeIds(stream, practiceItems, evidence))
        // Only the newest snapshot per known mode is shown, and unknown modes are dropped. Status
        // precedence is corrected, then ready, then failed, then queued; the failed flag is set
        // only without a ready record.
        val exports = sourceThread.filter { it.ref.kind == "export-snapshot" }
            .groupBy { it.payload["mode"]?.jsonPrimitive?.contentOrNull }
            .mapNotNull { (key, snapshots) ->
                val mode = ExportMode.entries.firstOrNull { it.name == key }
                if (mode != null) {
                    val snapshot = snapshots.maxBy { it.createdAt }
                    val related = all.filter { it.payload["snapshotId"] == JsonPrimitive(snapshot.ref.id) }
                    val ready = related.firstOrNull { it.ref.kind == "export-ready" }
                    val failure = related.firstOrNull { it.ref.kind == "export-failure" }
                    LearningExport(
                        snapshot.ref.id,
                        mode,
                        previous.get(
                            when {
                                snapshot.ref in CorrectionState.affected(all) -> "chat.export.status.corrected"
                                ready != null -> "chat.export.status.ready"
                                failure != null -> "chat.export.status.failed"
                                else -> "chat.export.status.queued"
                            }
                        ),
                        ready?.payload?.get("asset")?.let { Json.decodeFromJsonElement<AssetRef>(it) },
                        ready == null && failure != null,
                        exportTitle(previous, all, mode, snapshot),
                    )
                } else {
                    null
                }
            }.sortedBy { it.mode }
        // The task's _wait variable, for example "model", "tool" or "student", feeds the resume
        // and retry flags.
        val waits = taskForStatus?.payload?.get("variables")?.jsonObject
            ?.get("_wait")?.jsonPrimitive?.contentOrNull
        // The current request counts as settled when a turn-input with the task's requestId
        // exists.
        val requestSettled = sourceThread.any {
            it.ref.kind == "turn-input" &&
                it.ref.id == taskForStatus?.payload?.get("requestId")?.jsonPrimitive?.contentOrNull
        }
        // Resuming needs a settled request and either READY waiting for nothing or the student, or
        // PAUSED waiting for nothing or for the student after pausing from READY.
        val canResume = requestSettled && (
            status == TaskStatus.READY && waits in setOf(null, "student") ||
                status == TaskStatus.PAUSED && (waits == null || waits == "student" &&
                    taskForStatus?.payload?.get("pausedFromStatus") == JsonPrimitive("READY"))
            )
        // The workspace grade supplies stage and grade when the task has no metadata of its own.
        val advance = graph.profiles.currentGrade(workspaceId)
        val selectedSubject = viewedParent?.let { taskMetadataOf(it, all.asSequence()) }
        val subjectName = subjectDisplayName(
            graph,
            selectedSubject?.subjectId,
            selectedSubject?.stage ?: advance.stage
        )
        // No header is built while no task is selected, even if a parent is being continued.
        val header = if (selected == null) null else TaskHeader(
            taskTitleOf(sourceThread),
            selectedSubject?.subjectId,
            selectedSubject?.stage ?: advance.stage,
            selectedSubject?.grade ?: advance.grade,
            viewedTask?.createdAt.orEmpty(),
        )
        // The latest student photo message stays pending while one of its pages is not yet
        // covered by a confirmed question or submission of the selected task.
        val photoMessage = sourceThread.lastOrNull {
            it.ref.kind == "message" && it.payload["role"] == JsonPrimitive("student") &&
                it.payload["pages"] != null
        }?.takeIf { message ->
            status in setOf(TaskStatus.READY, TaskStatus.PAUSED) &&
                Json.decodeFromJsonElement<List<PhotoPage>>(message.payload.getValue("pages")).any { page ->
                    all.none { confirmed ->
                        confirmed.taskId == selected && confirmed.ref.kind in setOf("question", "submission") &&
                            confirmed.payload["confirmed"] == JsonPrimitive(true) &&
                            Json.decodeFromJsonElement<List<PhotoPage>>(confirmed.payload.getValue("pages"))
                                .any { it.selected.id == page.selected.id }
                    }
                }
        }
        // Each queue item is labelled with its question text; single fails when an item's question
        // record is missing or duplicated.
        val labels = q?.items.orEmpty().associate { item ->
            val envelope = all.single { it.ref == item.questionRef }
            item.questionRef to envelope.payload.getValue("questionText").jsonPrimitive.content
        }
        // Specialists come from the task's teaching bundle for the lowercased stage of its
        // profile, narrowed to the subjects of the latest review scope; any failure gives an empty
        // list.
        val specialistProfiles = viewedParent?.let { subjectTask ->
            runCatching {
                val bundle = teachingBundle(subjectTask)
                val taskRecord = graph.records.current(workspaceId, "task", subjectTask)!!
                val profileRef = Json.decodeFromJsonElement<RecordRef>(taskRecord.payload.getValue("profileRef"))
                val grade = graph.records.read(workspaceId, profileRef).payload.getValue("stage")
                    .jsonPrimitive.content.lowercase()
                val scope = all.lastOrNull { it.taskId == subjectTask && it.ref.kind == "review-scope" }
                val scoped = scope?.payload?.get("scope")?.jsonObject
                    ?.get("subjectIds")?.jsonArray?.map {
                        it.jsonPrimitive.content
                    }
                bundle.specialists?.available(grade).orEmpty()
                    .filter { scoped == null || it.subjectId in scoped }
            }.getOrDefault(emptyList())
        }.orEmpty()
        // The teacher id comes from the shown task's binding and is matched against the available
        // specialists.
        val teacherPreference = viewedTask?.payload?.get("teacherBinding") as? JsonObject
        val teacherId = teacherPreference?.let {
            it["teacherId"]?.jsonPrimitive?.contentOrNull
        }
        // Course details load only for a bound teacher found among the specialists; otherwise the
        // default details are used.
        val teacher = specialistProfiles.singleOrNull {
            it.id == teacherId
        }?.let { specialist ->
            LearningSupport(graph.records).course(
                workspaceId,
                header?.stage ?: advance.stage,
                specialist.subjectId
            )
        } ?: CourseDetails()
        // Fields not set here, such as busy, teacherStream and photoRecognizing, keep their
        // current values; modelRequired is then set from the solver state.
        mutable.update { current ->
            modelPromptState(
                previous,
                current.copy(
                    teachers = specialistProfiles,
                    teacherId = teacherId,
                    courseDetails = teacher,
                    taskId = selected,
                    messages = visibleEnvelopes,
                    progress = previous.get(
                        when {
                            // Precedence is continuation, then exam entry, then the task status;
                            // no status means idle, and unlisted statuses show the confirm text.
                            taskForStatus == null && parent != null -> "chat.progress.continuation"
                            examEntry -> "chat.progress.examEntry"
                            else -> when (status) {
                                TaskStatus.READY, TaskStatus.RUNNING ->
                                    "chat.progress.preparing"
                                TaskStatus.PAUSED -> "chat.progress.paused"
                                TaskStatus.AWAITING_INPUT -> "chat.progress.yourTurn"
                                TaskStatus.AWAITING_DISPLAY -> "chat.progress.saved"
                                TaskStatus.COMPLETE -> "chat.progress.explained"
                                TaskStatus.UNAVAILABLE -> "chat.progress.unavailable"
                                TaskStatus.RESULT_UNKNOWN -> "chat.progress.uncertain"
                                null -> "chat.progress.idle"
                                else -> "chat.progress.confirm"
                            }
                        }
                    ),
                    error = viewedTask?.payload?.get("localIssue")?.jsonPrimitive?.contentOrNull ?: current.error,
                    canFollowUp = status == TaskStatus.COMPLETE,
                    missingSkill = status == TaskStatus.UNAVAILABLE,
                    canRetry = canRetry(waits, status),
                    awaitingInput = status == null || status in setOf(
                        TaskStatus.AWAITING_INPUT, TaskStatus.NEEDS_CLARIFICATION, TaskStatus.REVISE
                    ) || status == TaskStatus.PAUSED && waits == "student",
                    pendingPhotoInput = photoMessage,
                    photoReview = review,
                    photoRetryAvailable = review == null && questionFlow.session(photoScope()) != null,
                    questionQueue = q,
                    queueQuestionTexts = labels,
                    pending = hintReminders,
                    intent = viewedTask?.payload?.get("intent")?.jsonPrimitive?.contentOrNull
                        ?.let { StudyIntent.valueOf(it) } ?: current.intent,
                    tasks = tasks,
                    captures = all.filter {
                        (it.ref.kind == "chat-photo" || it.ref.kind in setOf("question", "submission") &&
                            it.payload["confirmed"] == JsonPrimitive(true)) && it.payload.containsKey("pages")
                    },
                    exports = exports,
                    completeExportPending = status == TaskStatus.COMPLETE &&
                        exports.none { it.mode == ExportMode.COMPLETE },
                    localContinue = waits == "tool" && status == TaskStatus.PAUSED,
                    exportChoice = exportChoice(stream),
                    phase = StudyPhases.of(stream + practiceItems + evidence),
                    knowledge = knowledge,
                    practiceCount = practiceItems.size,
                    modelUnavailable = modelUnavailable(
                        status?.name,
                        viewedTask?.payload?.get("localIssueCode")?.jsonPrimitive?.contentOrNull
                    ),
                    needsConfigCheck = configurationCheckWarranted(
                        status?.name,
                        viewedTask?.payload?.get("modelFailureCode")?.jsonPrimitive?.contentOrNull
                    ),
                    stage = advance.stage,
                    grade = advance.grade,
                    header = header,
                    subjectName = subjectName,
                    interrupted = photoMessage == null && !isExam && solverReady() &&
                        (canResume || status == TaskStatus.AWAITING_DISPLAY || canRetry(waits, status) ||
                            status in setOf(TaskStatus.PAUSED, TaskStatus.RESULT_UNKNOWN) && waits == "tool"),
                    activities = chatActivities(sourceThread),
                ),
                solverReady(),
            )
        }
    }

    // Selects the task the teacher change (primary or auxiliary) leaves.
    private suspend fun applyTeacher(change: suspend () -> TeacherChoiceResult) {
        val result = change()
        selected = result.taskId
        parent = null
        persistSelection()
        loadComposer()
        read()
        // A READY result replays the input saved for the new task's current request.
        if (result.status == TaskStatus.READY) advanceSavedInput(result.taskId)
    }

    private suspend fun acknowledgeDelivered(owners: Map<String, List<RecordRef>>) {
        // Tasks are acknowledged one after another in map order, and a failure stops the remaining
        // ones.
        owners.forEach { (taskId, records) ->
            coordinator.acknowledgeDisplayed(
                taskId,
                records,
            )
        }
    }

    private fun addStudentMessage(value: ModelStream?) {
        // Atomic update that replaces only the stream and keeps every other state field.
        mutable.update { it.copy(teacherStream = value) }
    }

    private suspend fun teacherChanged(value: String?) {
        // Changes for other tasks are ignored; the reload runs on IO.
        if (value == selected) {
            withContext(Dispatchers.IO) { read() }
        }
    }

    private suspend fun actionNext(
        block: suspend () -> Unit,
        keepAlive: Boolean,
        deliver: Boolean,
        protection: Ref.ObjectRef<Closeable?>,
    ) {
        try {
            try {
                // The body always runs on IO, whatever thread started the action.
                withContext(Dispatchers.IO) {
                    block()
                }
            } catch (error: CancellationException) {
                // A cancelled keepAlive round still flushes finished model output unless pause
                // caused the cancellation, and the flush itself cannot be cancelled.
                if (keepAlive && deliver && !stopping) {
                    withContext(NonCancellable + Dispatchers.IO) {
                        deliverPending()
                    }
                }
                throw error
            } catch (error: Exception) {
                // Any other failure becomes the generic error and is not rethrown, so action
                // callers learn about failures only through the state.
                mutable.update {
                    it.copy(error = graph.uiCopy.get("chat.error.generic"))
                }
            }
        } finally {
            // Closing the round cannot be cancelled, so busy and protection are released even when
            // the job was cancelled.
            withContext(NonCancellable) {
                releaseProtection(protection)
            }
        }
    }

    // A cancelled round still hands over what the model already finished.
    private suspend fun deliverPending() = coordinator.flushModel()

    // Protection may still be null when none was acquired; endRound handles that.
    private suspend fun releaseProtection(protection: Ref.ObjectRef<Closeable?>) = endRound(protection.element)

    private suspend fun runBlockAndDeliver(
        block: suspend () -> Unit,
        keepAlive: Boolean,
        deliver: Boolean,
    ) {
        block()
        // deliverTurn runs only for keepAlive, deliver-enabled rounds with a ready solver.
        if (keepAlive && deliver && solverReady()) {
            deliverTurn()
        }
        // Metadata is written after every successful body, including plain actions;
        // writeTaskMetadata returns early when no task qualifies.
        writeTaskMetadata()
    }

    private suspend fun endRound(
        protection: Closeable?,
    ) {
        // A failed reload must not keep the round from being closed.
        withContext(Dispatchers.IO) { runCatching { read() } }
        // The round is ended before protection closes, so the stream is finished before background
        // protection is released.
        coordinator.modelStream.roundEnded()
        protection?.close()
        // Cleared before busy is published as false, so an action started after observing
        // busy=false is not refused as still running.
        operation = null
        // State is published last, after the round ends and protection closes; the stream is cleared
        // and stopping copied.
        mutable.update {
            it.copy(
                photoStopped = stopping,
                teacherStream = null,
                busy = false,
                turnActive = false,
            )
        }
    }
}

/**
 * The historical prefix is added only for snapshots touched by a correction; COMPLETE and PROGRESS
 * have their own titles and any other mode uses the section title.
 */
fun exportTitle(copy: UiCopy, records: List<RecordEnvelope>, mode: ExportMode, record: RecordEnvelope): String {
    val corrected = if (record.ref in CorrectionState.affected(records)) copy.get("chat.export.historical") else ""
    val scope = when (mode) {
        ExportMode.COMPLETE -> "chat.export.complete"
        ExportMode.PROGRESS -> "chat.export.progress"
        else -> "chat.export.section"
    }
    return corrected + copy.get(scope)
}

/**
 * Takes the second dot-separated segment of each id, dropping ids without one or with a blank one,
 * and keeps the first occurrence. For example "math.algebra.linear" gives "algebra", and "x" or
 * "a..b" give nothing.
 */
fun subjectCandidates(knowledgeIds: List<String>): List<String> =
    knowledgeIds.mapNotNull { it.split('.').getOrNull(1)?.takeIf(String::isNotBlank) }.distinct()

/**
 * Collects conceptIds from teacher messages, knowledgeIds from practice items and knowledgeId from
 * evidence, in that order, with duplicates removed.
 */
fun knowledgeIds(messages: List<RecordEnvelope>, practices: List<RecordEnvelope>, evidence: List<RecordEnvelope>): List<String> =
    buildList {
        messages.filter { it.payload["role"] == JsonPrimitive("teacher") }.forEach { addAll(it.payload.strings("conceptIds")) }
        practices.forEach { addAll(it.payload.strings("knowledgeIds")) }
        evidence.forEach { record -> (record.payload["knowledgeId"] as? JsonPrimitive)?.contentOrNull?.let(::add) }
    }.distinct()

/**
 * The earliest message or question not written by a teacher that has a non-blank body, or else a
 * non-blank question text, supplies the stem; empty when none does.
 */
fun questionStem(records: List<RecordEnvelope>): String = records
    .filter { it.ref.kind in setOf("message", "question") && it.payload["role"] != JsonPrimitive("teacher") }
    .sortedBy { it.createdAt }
    .firstNotNullOfOrNull { record ->
        (record.payload["body"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: (record.payload["questionText"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
    }
    .orEmpty()

/**
 * The newest verified draft with a non-blank draft.data.title supplies the title; empty when none
 * has one.
 */
fun modelTitle(records: List<RecordEnvelope>): String = records
    .filter { it.ref.kind == "verified-draft" }
    .sortedByDescending { it.createdAt }
    .firstNotNullOfOrNull { record ->
        (((record.payload["draft"] as? JsonObject)?.get("data") as? JsonObject)
            ?.get("title") as? JsonPrimitive)
            ?.contentOrNull
            ?.takeIf { it.isNotBlank() }
    }
    .orEmpty()

/**
 * A missing or non-array key gives an empty list; elements that are not primitives, or are JSON
 * null, are skipped.
 */
private fun JsonObject.strings(key: String): List<String> {
    val array = this[key] as? JsonArray ?: return emptyList()
    return array.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
}

/**
 * modelRequired is the inverse of solverReady; every other field stays as given.
 */
fun modelPromptState(copy: UiCopy, state: LearningUiState, solverReady: Boolean): LearningUiState = if (solverReady) {
    state.copy(
        modelRequired = false,
    )
} else {
    state.copy(
        modelRequired = true,
    )
}

/**
 * A retry is offered only while the task waits on the model and its status is one of these four.
 */
fun canRetry(wait: String?, status: TaskStatus?): Boolean =
    wait == "model" && status in setOf(
        TaskStatus.RESULT_UNKNOWN,
        TaskStatus.REVISE,
        TaskStatus.NEEDS_CLARIFICATION,
        TaskStatus.PAUSED,
    )

/**
 * Only a RESULT_UNKNOWN status with one of these local issue codes counts as the model being
 * unavailable.
 */
fun modelUnavailable(status: String?, localIssueCode: String?): Boolean =
    status == "RESULT_UNKNOWN" &&
        localIssueCode in setOf("MODEL_TRANSPORT", "MODEL_REPLY_INVALID", "MODEL_REQUEST_NOT_SENT", "MODEL_REQUEST_IN_FLIGHT")

/**
 * Only a RESULT_UNKNOWN status with one of these failure codes asks the user to check the model
 * configuration.
 */
fun configurationCheckWarranted(status: String?, modelFailureCode: String?): Boolean =
    status == "RESULT_UNKNOWN" &&
        modelFailureCode in setOf("AUTHENTICATION", "SECRET_UNAVAILABLE", "INVALID_CONFIG", "REQUEST_REJECTED", "REDIRECT_REJECTED")

/**
 * The shown thread across the whole chain: confirmed captures and available messages, oldest
 * first.
 */
fun taskStream(all: List<RecordEnvelope>, taskId: String?) =
    all.filter { it.taskId in practiceChain(all, taskId) }
        .filter {
            when (it.ref.kind) {
                "question", "submission" -> it.payload["confirmed"] == JsonPrimitive(true)
                "message" -> it.isAvailableMessage()
                else -> false
            }
        }
        .sortedBy { it.createdAt }

/**
 * Knowledge evidence of every task in the chain.
 */
fun taskEvidence(all: List<RecordEnvelope>, taskId: String?) =
    all.filter { it.ref.kind == "knowledge-evidence" && it.taskId in practiceChain(all, taskId) }

// Follows parent tasks upward while the current task was continued by a student message, capped at 16 tasks.
private fun practiceChain(all: List<RecordEnvelope>, taskId: String?): Set<String> {
    // Maps each task to its parentTaskId, or null when none is stored.
    val parent = all.filter { it.ref.kind == "task" }
        .associate { it.ref.id to it.payload["parentTaskId"]?.jsonPrimitive?.contentOrNull }
    // Tasks with a student message that carries continuationRefs, not counting corrected copies.
    val continued = all.filter {
        it.ref.kind == "message" &&
            it.payload["role"] == JsonPrimitive("student") &&
            "continuationRefs" in it.payload &&
            "correctedFrom" !in it.payload
    }.mapNotNull { it.taskId }.toSet()
    val selected = linkedSetOf<String>()
    var cursor = taskId
    // A task is added before its parent is followed, and only continued tasks lead upward. For
    // example, T3 continued from T2 and T2 not continued give {T3, T2}. A repeated id stops the
    // walk, and a null start gives an empty set.
    while (cursor != null && selected.size < 16 && selected.add(cursor) && cursor in continued) {
        cursor = parent[cursor]
    }
    return selected
}
