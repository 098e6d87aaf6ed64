package cn.pririvo.aitutor.learning

import androidx.lifecycle.ViewModel
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.exports.ExportMode
import cn.pririvo.aitutor.core.library.CorrectionState
import cn.pririvo.aitutor.core.queue.QuestionQueue
import cn.pririvo.aitutor.core.queue.QueueItemStatus
import cn.pririvo.aitutor.core.recognition.PhotoPage
import cn.pririvo.aitutor.core.records.AssetRef
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.isAvailableMessage
import cn.pririvo.aitutor.core.tutoring.CourseDetails
import cn.pririvo.aitutor.core.tutoring.LearningSupport
import cn.pririvo.aitutor.core.tutoring.StudyIntent
import cn.pririvo.aitutor.core.tutoring.TaskStatus
import cn.pririvo.aitutor.core.tutoring.taskMetadataOf
import cn.pririvo.aitutor.exam.examTaskIds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Builds the learning screen for one workspace. `selected` is the open task, and `parent` is the
 * task that a not-yet-created continuation would follow.
 */
class LearningViewModel(
    private val graph: AppGraph,
    private val workspaceId: String,
    private val solverReady: () -> Boolean,
) : ViewModel() {
    private val mutable = MutableStateFlow(LearningUiState())
    private var selected: String? = null
    private var parent: String? = null
    private val questionFlow = InlineQuestionFlow(graph, workspaceId)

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

        val previous = graph.uiCopy
        val all = graph.records.records(workspaceId).toList()
        var q = questionFlow.queues.current(workspaceId)
        var review = questionFlow.review(photoScope())
        // An open photo review is finished once a question queue carries the review draft's ref as
        // its `batchRef`. The queue then takes over: its input is linked, it is selected, the
        // photo session closes, and the conversation moves to its current item's task. If more
        // than one queue matches, `singleOrNull` yields null and the review stays open.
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
        // When the shown queue is unrelated to the selected task's chain, switch to the one queue
        // that is related. With none or several candidates, the current queue is kept here and may
        // be dropped further down.
        val taskIds = practiceChain(all, selected)
        if (selected != null && (q == null || !belongs(taskIds, all, q))) {
            val queueEnvelopes = all.filter { it.ref.kind == "question-queue" }
                .map { Json.decodeFromJsonElement<QuestionQueue>(it.payload) }
            val owner = queueEnvelopes.singleOrNull { belongs(taskIds, all, it) }
            if (owner != null) {
                questionFlow.queues.select(workspaceId, owner.id)
                q = owner
            }
        }
        // Only an unpaused queue whose current item has no task yet is considered. `q` cannot be
        // null inside the branch, because `queueItem` comes from it.
        val queueItem = q?.takeIf { !it.paused }?.currentItem?.takeIf { it.taskId == null }
        val queueTask = queueItem?.let { item -> all.singleOrNull { it.ref == item.questionRef }?.taskId }
        // Link the item only when its question record names a task and that task record exists.
        // Otherwise the queue would point at a missing task.
        if (queueItem != null && queueTask != null && all.any {
                it.ref.kind == "task" && it.ref.id == queueTask
            }) {
            q = questionFlow.queues.linkTask(workspaceId, q!!.id, queueItem.questionRef, queueTask)
        }
        val taskForStatus = all.firstOrNull { it.ref.kind == "task" && it.ref.id == selected }
        // A COMPLETE selected task marks the matching current queue item as explained. The status
        // check keeps repeated reads from rewriting an item that is already EXPLAINED.
        if (q?.currentItem?.taskId == selected && selected != null &&
            taskForStatus?.payload?.get("status") == JsonPrimitive("COMPLETE") &&
            q?.currentItem?.status != QueueItemStatus.EXPLAINED) {
            q = questionFlow.queues.markExplained(workspaceId, q!!.id, q.currentItem!!.questionRef)
        }
        // With a task or parent in view, a queue from another chain is hidden. With neither, the
        // current queue stays visible.
        if (q != null && (selected != null || parent != null) && !belongs(taskIds, all, q)) q = null
        // While the selected task has no record yet, the thread shown is the parent's, falling
        // back to `selected` when there is no parent.
        val viewedParent = if (taskForStatus == null) parent ?: selected else selected
        val taskEnvelopes = all.filter { it.ref.kind == "task" }.sortedByDescending { it.createdAt }
        // `listPreview` comes from the earliest non-teacher message or question of the task. It
        // uses its `body` when not blank, else its `questionText`, else "".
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
        // `valueOf` throws on a status name that `TaskStatus` does not declare.
        val status = taskForStatus?.payload?.get("status")?.jsonPrimitive?.contentOrNull?.let { TaskStatus.valueOf(it) }
        val isExam = selected != null && selected in examTaskIds(all)
        val sourceThread = all.filter { it.taskId == viewedParent || it.taskId == selected }
        val recoveryTasks = practiceChain(all, viewedParent)
        val activeQueueItems = q?.items.orEmpty()
        val conversationTasks = recoveryTasks + activeQueueItems.mapNotNull { it.taskId }
            .flatMap { practiceChain(all, it) }
        // Photo inputs of the current queue and of the open photo session are shown even when they
        // carry no task of the chain.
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
        // While a queue is shown, student messages created from a queue input (`originInputRef`
        // set) are hidden, because the queue already presents them.
        val sourceEnvelopes = all.filter { source ->
            source.ref in photoRefs ||
                source.taskId in conversationTasks &&
                (
                    q == null || source.ref.kind != "message" ||
                        source.payload?.get("role") != JsonPrimitive("student") ||
                        source.payload?.get("originInputRef") == null
                    )
        }
        // Verified teacher messages not yet displayed become reminders, except in exam tasks,
        // which never get any.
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
        // Only available messages or reminders, and confirmed questions or submissions, are shown.
        // Every other kind is left out. Order is by `createdAt`.
        val visibleEnvelopes = sourceEnvelopes.filter { source ->
            when (source.ref.kind) {
                "message" -> source.isAvailableMessage() || source.ref in hintReminders &&
                    source.payload?.get("verified") == JsonPrimitive(true)
                "question", "submission" -> source.payload?.get("confirmed") == JsonPrimitive(true)
                else -> false
            }
        }.sortedBy { it.createdAt }
        val stream = taskStream(all, viewedParent)
        // Practice refs that fail to decode are skipped rather than failing the whole read.
        val practiceRefs = stream.filter { it.payload["role"] == JsonPrimitive("teacher") }
            .flatMap { message ->
                (message.payload["practiceRefs"] as? JsonArray).orEmpty().mapNotNull { element ->
                    runCatching { Json.decodeFromJsonElement<RecordRef>(element) }.getOrNull()
                }
            }.toSet()
        val practiceItems = all.filter { it.ref.kind == "practice-item" && it.ref in practiceRefs }
        val evidence = taskEvidence(all, viewedParent)
        val knowledge = knowledgePoints(knowledgeIds(stream, practiceItems, evidence))
        // Exports are grouped by mode, and modes unknown to `ExportMode` are dropped. Only the
        // newest snapshot per mode counts.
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
                                // Status priority is corrected, then ready, then failed, then
                                // queued. The failed flag is set only when no ready record exists.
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
        val waits = taskForStatus?.payload?.get("variables")?.jsonObject
            ?.get("_wait")?.jsonPrimitive?.contentOrNull
        // The task's request counts as settled once a `turn-input` record with the task's
        // `requestId` is in the thread.
        val requestSettled = sourceThread.any {
            it.ref.kind == "turn-input" &&
                it.ref.id == taskForStatus?.payload?.get("requestId")?.jsonPrimitive?.contentOrNull
        }
        // Resuming needs a settled request and either a READY task waiting on nothing or the
        // student, or a PAUSED task. The PAUSED task must wait on nothing, or wait on the student
        // after being paused from READY.
        val canResume = requestSettled && (
            status == TaskStatus.READY && waits in setOf(null, "student") ||
                status == TaskStatus.PAUSED && (waits == null || waits == "student" &&
                    taskForStatus?.payload?.get("pausedFromStatus") == JsonPrimitive("READY"))
            )
        val advance = graph.profiles.currentGrade(workspaceId)
        val selectedSubject = viewedParent?.taskMetadataOf(all.asSequence())
        val subjectName = subjectDisplayName(
            graph,
            selectedSubject?.subjectId,
            selectedSubject?.stage ?: advance.stage
        )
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
        // Each queue item's question record must be present exactly once; `single` throws
        // otherwise.
        val labels = q?.items.orEmpty().associate { item ->
            val envelope = all.single { it.ref == item.questionRef }
            item.questionRef to envelope.payload.getValue("questionText").jsonPrimitive.content
        }
        // Any failure while resolving the bundle, profile or scope gives an empty teacher list
        // instead of failing the read.
        val specialistProfiles = viewedParent?.let { subjectTask ->
            runCatching {
                val bundle = teachingBundle(subjectTask)
                val taskRecord = graph.records.current(workspaceId, "task", subjectTask)!!
                val profileRef = Json.decodeFromJsonElement<RecordRef>(taskRecord.payload.getValue("profileRef"))
                val grade = graph.records.read(workspaceId, profileRef).payload.getValue("stage")
                    .jsonPrimitive.content.lowercase()
                // The latest `review-scope` limits the specialists to its subject ids. Without
                // one, every specialist available for the grade is kept.
                val scope = all.lastOrNull { it.taskId == subjectTask && it.ref.kind == "review-scope" }
                val scoped = scope?.payload?.get("scope")?.jsonObject
                    ?.get("subjectIds")?.jsonArray?.map {
                        it.jsonPrimitive.content
                    }
                bundle.specialists?.available(grade).orEmpty()
                    .filter { scoped == null || it.subjectId in scoped }
            }.getOrDefault(emptyList())
        }.orEmpty()
        val teacherPreference = viewedTask?.payload?.get("teacherBinding") as? JsonObject
        val teacherId = teacherPreference?.let {
            it["teacherId"]?.jsonPrimitive?.contentOrNull
        }
        // Course details are loaded only when exactly one specialist matches the bound teacher id.
        // Otherwise they are empty.
        val teacher = specialistProfiles.singleOrNull {
            it.id == teacherId
        }?.let { specialist ->
            LearningSupport(graph.records).course(
                workspaceId,
                header?.stage ?: advance.stage,
                specialist.subjectId
            )
        } ?: CourseDetails()
        mutable.update { current ->
            modelPromptState(
                previous,
                current.copy(
                    teachers = specialistProfiles,
                    selectedTeacher = teacherId,
                    course = teacher,
                    homeworkId = selected,
                    items = visibleEnvelopes,
                    summary = previous.get(
                        when {
                            // A continuation without its own record takes precedence, then an exam
                            // entry, then the task status.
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
                    answered = status == TaskStatus.COMPLETE,
                    unavailable = status == TaskStatus.UNAVAILABLE,
                    mayRetryAfterRestart = canRetry(waits, status),
                    ready = status == null || status in setOf(
                        TaskStatus.AWAITING_INPUT, TaskStatus.NEEDS_CLARIFICATION, TaskStatus.REVISE
                    ) || status == TaskStatus.PAUSED && waits == "student",
                    photoMessage = photoMessage,
                    review = review,
                    photoSessionOpen = review == null && questionFlow.session(photoScope()) != null,
                    queue = q,
                    queueLabels = labels,
                    unreadPracticeBindings = hintReminders,
                    intent = viewedTask?.payload?.get("intent")?.jsonPrimitive?.contentOrNull
                        ?.let { StudyIntent.valueOf(it) } ?: current.intent,
                    tasks = tasks,
                    photoRecords = all.filter {
                        (it.ref.kind == "chat-photo" || it.ref.kind in setOf("question", "submission") &&
                            it.payload["confirmed"] == JsonPrimitive(true)) && it.payload.containsKey("pages")
                    },
                    exports = exports,
                    showLearningRecords = status == TaskStatus.COMPLETE &&
                        exports.none { it.mode == ExportMode.COMPLETE },
                    yieldedForTlePlugin = waits == "tool" && status == TaskStatus.PAUSED,
                    exportChoice = exportChoice(stream),
                    phase = StudyPhases.of(stream + practiceItems + evidence),
                    knowledgePoints = knowledge,
                    practiceCount = practiceItems.size,
                    retry = modelUnavailable(
                        status?.name,
                        viewedTask?.payload?.get("localIssueCode")?.jsonPrimitive?.contentOrNull
                    ),
                    configuration = configurationCheckWarranted(
                        status?.name,
                        viewedTask?.payload?.get("modelFailureCode")?.jsonPrimitive?.contentOrNull
                    ),
                    stage = advance.stage,
                    grade = advance.grade,
                    header = header,
                    subjectName = subjectName,
                    mayPrepare = photoMessage == null && !isExam && solverReady() &&
                        (canResume || status == TaskStatus.AWAITING_DISPLAY || canRetry(waits, status) ||
                            status in setOf(TaskStatus.PAUSED, TaskStatus.RESULT_UNKNOWN) && waits == "tool"),
                    activities = sourceThread.chatActivities(),
                ),
                solverReady(),
            )
        }
    }
}
