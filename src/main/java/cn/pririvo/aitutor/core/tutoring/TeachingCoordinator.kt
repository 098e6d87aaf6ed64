/*
 * Drives each teaching task of one workspace as a series of appended `task` record revisions.
 * Every public mutator takes the lock, decodes the latest revision with decodeTask, and either
 * saves a new revision directly or hands the task to run. run steps the skill's flow interpreter
 * one effect at a time: Generate effects go through generate and complete, which log model rounds
 * as `model-request` records and check drafts with the verifier, and tool effects go through the
 * tool executor. The turn stops at the first effect that waits for the learner, publishes,
 * finishes or pauses. save is the single writer of task revisions and decides which payload fields
 * survive from one revision to the next, and the `running` map of per-turn budgets is the one
 * state pause touches outside the lock.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.core.exports.ExportScheduler
import cn.pririvo.aitutor.core.exports.SnapshotBuilder
import cn.pririvo.aitutor.core.materials.MaterialPort
import cn.pririvo.aitutor.core.models.ModelConfig
import cn.pririvo.aitutor.core.models.ModelFailure
import cn.pririvo.aitutor.core.models.ModelGateway
import cn.pririvo.aitutor.core.models.ModelMessage
import cn.pririvo.aitutor.core.models.ModelRequest
import cn.pririvo.aitutor.core.models.ModelStreamChannel
import cn.pririvo.aitutor.core.models.ReplyDiagnostic
import cn.pririvo.aitutor.core.records.ModelRequestState
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.RequestStatus
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.core.records.isAvailableMessage
import cn.pririvo.aitutor.skill.api.ContentBlock
import cn.pririvo.aitutor.skill.api.FlowEffect
import cn.pririvo.aitutor.skill.api.FlowEvent
import cn.pririvo.aitutor.skill.api.FlowState
import cn.pririvo.aitutor.skill.api.Mode
import cn.pririvo.aitutor.skill.api.RuntimeCapabilities
import cn.pririvo.aitutor.skill.api.SkillRef
import cn.pririvo.aitutor.skill.api.TaskKey
import cn.pririvo.aitutor.skill.api.TeachingDraft
import cn.pririvo.aitutor.skill.api.ToolCall
import cn.pririvo.aitutor.skill.api.ToolContext
import cn.pririvo.aitutor.skill.flows.FlowInterpreter
import cn.pririvo.aitutor.skill.packages.SkillStore
import cn.pririvo.aitutor.skill.packages.TeachingBundle
import cn.pririvo.aitutor.skill.packages.TrustedKeys
import cn.pririvo.aitutor.skill.tools.ExecutionBudget
import cn.pririvo.aitutor.skill.tools.ToolExecutor
import cn.pririvo.aitutor.skill.tools.ToolRegistry
import cn.pririvo.aitutor.skill.tools.TransientNetworkFailure
import java.security.MessageDigest
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Given as maxDurationMillis to the ExecutionBudget that each call of run creates, so it bounds
 * one turn (600,000 ms, ten minutes), not a task's whole life.
 */
const val TURN_BUDGET_MILLIS = 600_000L

/** The current time as an ISO-8601 offset timestamp. */
fun now(): String = OffsetDateTime.now().toString()

/** The SHA-256 of [text]'s UTF-8 bytes as lowercase hex. */
fun digest(text: String): String = MessageDigest.getInstance("SHA-256")
  .digest(text.toByteArray(Charsets.UTF_8))
  .joinToString("") { "%02x".format(it) }

/** Each intent's flow, addressed by id. */
fun flowId(intent: StudyIntent): String = when (intent) {
  // create looks these ids up in the bundle's flows with getValue, so a bundle lacking the id for
  // an intent throws; ASSESS is the one intent whose id differs from its lowercased name.
  StudyIntent.PROBLEM -> "problem"
  StudyIntent.CONCEPT -> "concept"
  StudyIntent.ASSESS -> "assessment"
  StudyIntent.REVIEW -> "review"
  StudyIntent.EXAM -> "exam"
}

/** The payload a `task` record stores: the task's facts, its skill and its current flow position. */
fun encodeTask(t: LearningTask): JsonObject = buildJsonObject {
  put("intent", t.intent.name)
  // An absent topic is written as an explicit JsonNull, which decodeTask treats exactly like a
  // missing key.
  put(
    "topicRef",
    if (t.topicRef != null) Json.encodeToJsonElement(RecordRef.serializer(), t.topicRef)
    else JsonNull,
  )
  // A null parentTaskId or requestId is written through put as JsonNull; decodeTask reads it back
  // with contentOrNull, giving null again.
  put("parentTaskId", t.parentTaskId)
  put("profileRef", Json.encodeToJsonElement(RecordRef.serializer(), t.profileRef))
  put(
    "skillRef",
    buildJsonObject {
      put("id", t.skill.id)
      put("version", t.skill.version)
      put("sha256", t.skill.sha256)
    },
  )
  // The flow position (flow, node, variables) is what run resumes from and what recover inspects
  // through the `_wait` variable.
  put("flowId", t.state.flowId)
  put("nodeId", t.state.nodeId)
  put("variables", t.state.variables)
  // Stored by enum name and parsed back with valueOf in decodeTask and result, so renaming a
  // TaskStatus constant makes older revisions unreadable.
  put("status", t.status.name)
  put("requestId", t.requestId)
}

/** The inverse of [encodeTask]; the task's id and workspace come from the envelope. */
fun decodeTask(record: RecordEnvelope): LearningTask {
  // Required keys are read with getValue, so a payload missing any of them throws
  // NoSuchElementException; only topicRef, parentTaskId and requestId may be absent.
  val payload = record.payload
  val skillJson = payload.getValue("skillRef").jsonObject
  // The same SkillRef goes into both the task and its FlowState, so the two agree after decoding.
  val skill = SkillRef(
    skillJson.getValue("id").jsonPrimitive.content,
    skillJson.getValue("version").jsonPrimitive.content,
    skillJson.getValue("sha256").jsonPrimitive.content,
  )
  // The id and workspace come from the envelope, not the payload, so a payload stored under
  // another ref decodes as that other task.
  return LearningTask(
    id = record.ref.id,
    workspaceId = record.workspaceId,
    intent = StudyIntent.valueOf(payload.getValue("intent").jsonPrimitive.content),
    topicRef = payload["topicRef"]?.takeUnless { it is JsonNull }
      ?.let { Json.decodeFromJsonElement(RecordRef.serializer(), it) },
    parentTaskId = payload["parentTaskId"]?.jsonPrimitive?.contentOrNull,
    profileRef = Json.decodeFromJsonElement(RecordRef.serializer(), payload.getValue("profileRef")),
    skill = skill,
    state = FlowState(
      flowId = payload.getValue("flowId").jsonPrimitive.content,
      nodeId = payload.getValue("nodeId").jsonPrimitive.content,
      variables = payload.getValue("variables").jsonObject,
      skill = skill,
    ),
    status = TaskStatus.valueOf(payload.getValue("status").jsonPrimitive.content),
    requestId = payload["requestId"]?.jsonPrimitive?.contentOrNull,
  )
}

/** A task's revisions, oldest first, and its model rounds (each at its latest revision) in the order they were sent. */
data class TeachingReadModel(val tasks: List<LearningTask>, val modelRequests: List<ModelRequestState>)

/**
 * Runs the local app's teaching tasks of one workspace: each task follows its flow in the task's
 * pinned skill bundle; model rounds go through [gateway], tool steps through [tools], and every
 * draft through [verifier] before it is published. Every step is written as records, which the
 * readers (chat, review, assessment, exam, history) read back.
 */
class TeachingCoordinator(
    val workspaceId: String,
    private val records: StudyRepository,
    val skills: SkillStore,
    val keys: TrustedKeys,
    private val tools: ToolExecutor,
    private val gateway: ModelGateway,
    private val config: () -> ModelConfig,
    private val materials: MaterialPort,
    snapshots: SnapshotBuilder,
    exports: ExportScheduler,
    private val verifier: AnswerVerifier,
    private val modelAvailable: () -> Boolean,
    private val turnLog: TouchTurnLog,
) {
    /** The streamed text of the model round in progress. */
    val modelStream = ModelStreamChannel()
    /**
     * With no replay, an id emitted while nobody collects is dropped; with collectors, up to 64
     * ids wait in the buffer before emit suspends, and every emit here happens while the lock is
     * held.
     */
    private val teachers = MutableSharedFlow<String>(extraBufferCapacity = 64)
    /** Ids of tasks whose teacher binding was set or changed. */
    val teacherChanges: Flow<String> = teachers
    /**
     * Shares the repository with the coordinator; run stores its pending markers in the completion
     * batch and flushes them afterwards.
     */
    private val outbox = TurnOutbox(records, snapshots, exports)
    /**
     * Builds prompts, scope, facts, profile and verification inputs from the same records the
     * coordinator writes.
     */
    private val context = ContextBuilder(records)
    /**
     * Serializes the mutating entry points (flushModel and readModel take no lock); Mutex is not
     * reentrant, so private helpers called under it must never take it again.
     */
    private val lock = Mutex()
    /**
     * Budget of each task whose run is in progress, keyed by task id; pause cancels through it
     * before taking the lock, because run holds the lock for the whole turn and pause would
     * otherwise wait until the turn ended.
     */
    private val running = ConcurrentHashMap<String, ExecutionBudget>()
    /**
     * Engine API 3 plus each registered tool's apiVersion, passed with the trusted keys to
     * skills.teaching in bundle on every lookup.
     */
    private val capabilities = RuntimeCapabilities(
        engineApi = 3,
        tools = ToolRegistry.specs.mapValues { (_, spec) -> spec.apiVersion },
    )

    /** Creates the task that [seed] (a student message carrying the new task's id) opens. */
    suspend fun start(workspaceId: String, intent: StudyIntent, seed: RecordEnvelope): TurnResult = lock.withLock {
        // A coordinator serves one workspace; a seed for another fails with
        // IllegalArgumentException before any skill is bound.
        require(workspaceId == this.workspaceId)
        // The seed must carry the new task's id; it becomes the task record's id and the TaskKey
        // the skill is bound under.
        val taskId = requireNotNull(seed.taskId)
        // create returns the existing task unchanged when one already has this id, so repeating a
        // start does not create a second task.
        create(taskId, intent, seed, skills.bind(TaskKey(workspaceId, taskId)))
    }

    /**
     * Creates a follow-up task of [parentId] on the parent's skill; the seed pins what the new task
     * inherits: the parent's shown messages and confirmed questions and submissions.
     */
    suspend fun startLinkedContinuation(parentId: String, seed: RecordEnvelope): TurnResult = lock.withLock {
        val taskId = requireNotNull(seed.taskId)
        // The parent must exist; current throws IllegalStateException otherwise.
        val parent = current(parentId)
        // The continuation's skill comes from bindContinuation with both keys, not from a fresh
        // bind.
        val skill = skills.bindContinuation(TaskKey(workspaceId, taskId), TaskKey(workspaceId, parentId))
        // Inherits the parent's messages, questions and submissions that are available messages or
        // carry confirmed true, capped at the first 4096 refs in the order the repository yields
        // them.
        val inherited = records.records(workspaceId).filter {
            it.taskId == parentId && it.ref.kind in setOf("message", "question", "submission") &&
                (it.isAvailableMessage() || it.payload["confirmed"] == JsonPrimitive(true))
        }.map { it.ref }.take(4096).toList()
        // Later map entries win, so parentTaskId, continuationRefs and previousSkillRef replace
        // any same-named keys of the seed; create reads parentTaskId from here.
        val pinned = seed.copy(
            payload = JsonObject(
                seed.payload + mapOf(
                    "parentTaskId" to JsonPrimitive(parentId),
                    "continuationRefs" to Json.encodeToJsonElement(ListSerializer(RecordRef.serializer()), inherited),
                    "previousSkillRef" to parent.payload.getValue("skillRef"),
                ),
            ),
        )
        // The continuation keeps the parent's intent and so starts in the same flow id.
        create(taskId, decodeTask(parent).intent, pinned, skill)
    }

    /** Saves [input] as the task's next turn without running it. */
    suspend fun recordInput(taskId: String, input: RecordEnvelope): TurnResult = lock.withLock {
        // accept returns a task, not an envelope, so the latest revision is read again to build
        // the result; for a repeated input that is simply the unchanged task.
        accept(decodeTask(current(taskId)), input)
        result(current(taskId))
    }

    /** Saves [input] as the task's next turn and runs the flow from it. */
    suspend fun advance(taskId: String, input: RecordEnvelope): TurnResult = lock.withLock {
        // accept gives a new input a fresh requestId before run, so the turn's records carry it; a
        // repeated input returns the task as it was, and the flow is still stepped with a student
        // event.
        val task = accept(decodeTask(current(taskId)), input)
        run(task, FlowEvent("student", nodeOf(task)))
    }

    /**
     * Settles a task that a stopped process left running: a turn stopped before its first step is
     * READY again, one stopped in a model round or a tool call is RESULT_UNKNOWN. A complete task's
     * pending exports are enqueued.
     */
    suspend fun recover(taskId: String): TurnResult = lock.withLock {
        val record = current(taskId)
        val task = decodeTask(record)
        // Only RUNNING and COMPLETE lead to any work; every other status is returned as it is.
        when (task.status) {
            TaskStatus.RUNNING -> result(
                when (task.state.variables["_wait"]?.jsonPrimitive?.contentOrNull) {
                    null, "student" -> save(task.copy(status = TaskStatus.READY))
                    "model" -> stopped(task, TaskStatus.RESULT_UNKNOWN, TurnFailure.MODEL_REQUEST_IN_FLIGHT)
                    "tool" -> stopped(task, TaskStatus.RESULT_UNKNOWN, TurnFailure.TOOL_CALL_IN_FLIGHT)
                    else -> stopped(task, TaskStatus.PAUSED, TurnFailure.TURN_STATUS_UNRECOVERABLE)
                },
            )
            // The result is built before the flush and runCatching swallows any flush failure, so
            // a failing export never changes what recover returns; the next recover or flushModel
            // tries again.
            TaskStatus.COMPLETE -> result(record).also { runCatching { outbox.flush(workspaceId, taskId) } }
            else -> result(record)
        }
    }

    /** Stops the task's turn in progress, if any, and marks the task PAUSED. */
    suspend fun pause(taskId: String): TurnResult {
        // Cancelling does not stop run at once; when it surfaces as a CancellationException, run
        // saves PAUSED itself, and the block below then finds PAUSED and writes nothing more.
        running[taskId]?.cancel()
        return lock.withLock {
            val record = current(taskId)
            val task = decodeTask(record)
            // PAUSED and COMPLETE add no revision, so pausing twice writes once; any other status
            // is saved PAUSED with its old status as pausedFromStatus, e.g. READY gives
            // pausedFromStatus READY.
            if (task.status == TaskStatus.PAUSED || task.status == TaskStatus.COMPLETE) result(record)
            else result(save(task.copy(status = TaskStatus.PAUSED), mapOf("pausedFromStatus" to JsonPrimitive(task.status.name))))
        }
    }

    /** Pauses every task of the workspace that is ready or running. */
    suspend fun pauseAll() {
        // Status is read from the raw payload, and the ids are collected with toList before
        // pausing, so revisions written by pause do not change the list; tasks are paused one
        // after another, each taking the lock.
        records.records(workspaceId)
            .filter { it.ref.kind == "task" && it.payload["status"]?.jsonPrimitive?.contentOrNull in setOf("READY", "RUNNING") }
            .map { it.ref.id }.toList()
            .forEach { pause(it) }
    }

    /** Runs again the model round the task is waiting on. */
    suspend fun retryModelExplicitly(taskId: String): TurnResult = lock.withLock {
        // Only a task whose `_wait` is `model` may be retried this way; anything else fails the
        // require with IllegalArgumentException.
        val task = decodeTask(current(taskId))
        require(task.state.variables["_wait"] == JsonPrimitive("model")) { "The task is not waiting for the model" }
        // The prompt comes from the node the task stopped at in the bundle as loaded now, not from
        // anything stored on the task.
        val node = bundle(taskId).flows.getValue(task.state.flowId).nodes.getValue(task.state.nodeId)
        // `_modes` missing or not an array gives no modes; an unknown mode name makes valueOf
        // throw.
        val modes = (task.state.variables["_modes"] as? JsonArray).orEmpty().map { Mode.valueOf(it.jsonPrimitive.content) }
        // With event null and the Generate effect given, run's first step skips the interpreter
        // and goes straight to generate, then steps on with the model event as usual.
        run(task, null, FlowEffect.Generate(requireNotNull(node.promptId), modes.toSet()))
    }

    /**
     * Runs again the tool step the task is waiting on; a review pack whose saving is in doubt is
     * reconciled through [ToolExecutor.reconcileReviewExplicitly].
     */
    suspend fun continueLocalExplicitly(taskId: String): TurnResult = lock.withLock {
        val task = decodeTask(current(taskId))
        // Same guard as retryModelExplicitly, but for a task whose `_wait` is `tool`.
        require(task.state.variables["_wait"] == JsonPrimitive("tool")) { "The task is not waiting for a tool" }
        val node = bundle(taskId).flows.getValue(task.state.flowId).nodes.getValue(task.state.nodeId)
        // explicit true is what sends a `review.build` call through reconcileReviewExplicitly; any
        // other tool is just called again.
        run(task, null, FlowEffect.CallTool(requireNotNull(node.tool)), explicit = true)
    }

    /** The learner saw the published [refs]: they become available and the flow goes on. */
    suspend fun acknowledgePublished(taskId: String, refs: List<RecordRef>): TurnResult = lock.withLock {
        val record = current(taskId)
        val task = decodeTask(record)
        val pending = record.payload["pending"]?.let { Json.decodeFromJsonElement(ListSerializer(RecordRef.serializer()), it) }
        // The refs must equal the stored pending list exactly, order included, and the task must
        // be AWAITING_DISPLAY; otherwise nothing is written and the current state is returned, so
        // a late or repeated acknowledgement has no effect.
        if (task.status != TaskStatus.AWAITING_DISPLAY || pending != refs) return@withLock result(record)
        // Each ref is re-read at its latest revision and raised by one, e.g. a message at revision
        // 1 is written as revision 2 with published and delivered true.
        val shown = refs.map { ref ->
            val latest = checkNotNull(records.current(workspaceId, ref.kind, ref.id))
            latest.copy(
                ref = latest.ref.copy(revision = latest.ref.revision + 1),
                payload = JsonObject(latest.payload + mapOf("published" to JsonPrimitive(true), "delivered" to JsonPrimitive(true))),
            )
        }
        // The batch key is the digest of the new refs, which include the raised revisions, so it
        // differs for each acknowledgement.
        records.appendBatch(workspaceId, shown, "published-${digest(shown.joinToString { it.ref.toString() })}")
        // The flow steps on with a `published` event from the same node; run's first save moves
        // the task from AWAITING_DISPLAY to RUNNING.
        run(task, FlowEvent("published", nodeOf(task)))
    }

    /** The learner's screen showed [refs]: writes a `delivery-ack` and the messages' viewedAt. */
    suspend fun acknowledgeDisplayed(taskId: String, refs: List<RecordRef>): Unit = lock.withLock {
        // The ack id is the digest of the task id and the refs in their order, so the same refs in
        // another order make another ack.
        val id = digest("$taskId:" + refs.joinToString())
        // An ack already stored under this id makes the call a no-op.
        if (records.current(workspaceId, "delivery-ack", id) != null) return@withLock
        // Only message refs that still exist and have no viewedAt get a new revision; other kinds
        // are only listed in the ack.
        val viewed = refs.filter { it.kind == "message" }
            .mapNotNull { records.current(workspaceId, "message", it.id) }
            .filter { "viewedAt" !in it.payload }
            .map {
                it.copy(
                    ref = it.ref.copy(revision = it.ref.revision + 1),
                    payload = JsonObject(it.payload + ("viewedAt" to JsonPrimitive(now()))),
                )
            }
        // The ack is revision 1 and lists every given ref, messages or not; unlike
        // acknowledgePublished, this never steps the flow.
        val ack = RecordEnvelope(RecordRef("delivery-ack", id, 1), workspaceId, taskId, now(), buildJsonObject {
            put("refs", Json.encodeToJsonElement(ListSerializer(RecordRef.serializer()), refs))
        })
        records.appendBatch(workspaceId, viewed + ack, "delivery-ack-$id")
    }

    /** Sets the task's main teacher ([id] null clears the choice); a task stopped for want of one is READY again. */
    suspend fun chooseTeacher(taskId: String?, id: String?, rebuild: Boolean): TeacherChoiceResult = lock.withLock {
        val task = decodeTask(current(requireNotNull(taskId)))
        // A bundle without specialists fails requireNotNull with IllegalArgumentException.
        val specialists = requireNotNull(bundle(task.id).specialists)
        // An old binding that fails to decode counts as none, so the new binding starts again at
        // revision 1.
        val old = current(task.id).payload["teacherBinding"]?.takeUnless { it == JsonNull }
            ?.let { runCatching { Json.decodeFromJsonElement(TeacherBinding.serializer(), it) }.getOrNull() }
        val binding = id?.let {
            // The profile is resolved for the learner's stage name in lower case.
            val profile = specialists.requireProfile(it, context.profile(task).stage.name.lowercase())
            // The revision is the old one plus one, and the new main teacher leaves the
            // carried-over auxiliaries: old revision 2 with auxiliaries [a, b], choosing a, gives
            // revision 3 with [b].
            TeacherBinding(profile.id, profile.subjectId, "USER", task.skill, emptyList(), (old?.revision ?: 0) + 1,
                old?.auxiliaryTeacherIds.orEmpty() - profile.id)
        }
        // Only a NEEDS_CLARIFICATION task whose `_wait` is not `model` is made READY; one stopped
        // in NEEDS_CLARIFICATION at a model step keeps its status.
        val waitingForTeacher = task.status == TaskStatus.NEEDS_CLARIFICATION && task.state.variables["_wait"] != JsonPrimitive("model")
        // With id null both fields are JsonNull, which overrides the carried-over values in save
        // and is then filtered out, so the binding and choice vanish from the new revision.
        val saved = save(
            if (waitingForTeacher) task.copy(status = TaskStatus.READY) else task,
            mapOf(
                "teacherChoice" to (id?.let(::JsonPrimitive) ?: JsonNull),
                "teacherBinding" to (binding?.let { Json.encodeToJsonElement(TeacherBinding.serializer(), it) } ?: JsonNull),
            ),
        )
        // Collectors of teacherChanges get the task id only after the revision is written.
        teachers.emit(task.id)
        TeacherChoiceResult(task.id, result(saved))
    }

    /** Sets the bound teacher's auxiliary teachers (at most two, other than the main teacher). */
    suspend fun setAuxiliaryTeachers(taskId: String?, ids: List<String>, rebuild: Boolean): TeacherChoiceResult = lock.withLock {
        val task = decodeTask(current(requireNotNull(taskId)))
        val bundle = bundle(task.id)
        // Auxiliaries need a main teacher, so the task must already have a binding; otherwise
        // SubjectClarification is thrown with its clarification message.
        val binding = TeacherBindings.read(records, task, bundle) ?: throw SubjectClarification("请先确认本题专科教师。")
        // At most two ids, no duplicates, and not the main teacher: [b, b] or [main] fail with
        // IllegalArgumentException.
        require(ids.size <= 2 && ids.distinct() == ids && binding.teacherId !in ids)
        // Every id must also resolve as a specialist profile for the learner's stage.
        ids.forEach { requireNotNull(bundle.specialists).requireProfile(it, context.profile(task).stage.name.lowercase()) }
        // The list replaces the old auxiliaries rather than adding to them; the revision goes up
        // by one and the task's status is left as it is.
        val next = binding.copy(revision = binding.revision + 1, auxiliaryTeacherIds = ids)
        val saved = save(task, mapOf("teacherBinding" to Json.encodeToJsonElement(TeacherBinding.serializer(), next)))
        teachers.emit(task.id)
        TeacherChoiceResult(task.id, result(saved))
    }

    /** Enqueues the exports of every completion whose outbox marker is still pending. */
    fun flushModel() {
        // No lock here: every task id with a pending marker record is collected, and flush itself
        // skips markers whose latest revision is already enqueued.
        records.records(workspaceId)
            .filter { it.ref.kind == "turn-outbox" && it.payload["status"] == JsonPrimitive("pending") }
            .mapNotNull { it.taskId }.distinct().toList()
            .forEach { outbox.flush(workspaceId, it) }
    }

    /** The task's revisions and model rounds as the records hold them. */
    fun readModel(taskId: String): TeachingReadModel {
        // One read of the task's records, split by kind below.
        val all = records.taskRecords(workspaceId, taskId)
        // Task revisions are sorted by revision; model rounds are grouped by id, ordered by the
        // createdAt string of their first revision, and reported with their last revision's
        // status, e.g. revisions SENT then COMPLETED appear once as COMPLETED.
        return TeachingReadModel(
            all.filter { it.ref.kind == "task" }.sortedBy { it.ref.revision }.map(::decodeTask),
            all.filter { it.ref.kind == "model-request" }.groupBy { it.ref.id }.values
                .map { revisions -> revisions.sortedBy { it.ref.revision } }
                .sortedBy { it.first().createdAt }
                .map { ModelRequestState(it.last().ref, RequestStatus.valueOf(it.last().payload.getValue("status").jsonPrimitive.content)) },
        )
    }

    /**
     * Builds a new task's first revision: the intent's flow at its entry node, empty variables,
     * status READY and a fresh requestId.
     */
    private fun create(taskId: String, intent: StudyIntent, seed: RecordEnvelope, skill: SkillRef): TurnResult {
        // An existing task with this id wins: it is returned as it is, and nothing from the seed
        // is written.
        records.current(workspaceId, "task", taskId)?.let { return result(it) }
        // The bundle is resolved through the skill the caller just bound for this task key.
        val flow = bundle(taskId).flows.getValue(flowId(intent))
        val task = LearningTask(
            id = taskId,
            workspaceId = workspaceId,
            intent = intent,
            topicRef = (seed.payload["topicRef"] as? JsonObject)?.let { Json.decodeFromJsonElement(RecordRef.serializer(), it) },
            parentTaskId = seed.payload["parentTaskId"]?.jsonPrimitive?.contentOrNull,
            profileRef = checkNotNull(records.current(workspaceId, "profile")) { "Workspace has no profile" }.ref,
            skill = skill,
            state = FlowState(flow.id, flow.entry, JsonObject(emptyMap()), skill),
            status = TaskStatus.READY,
            requestId = UUID.randomUUID().toString(),
        )
        // A queued question's seed names its question; exports and corrections read it from the task.
        val question = seed.payload["questionId"]?.let { mapOf("questionId" to it) }.orEmpty()
        // The seed is written only when the repository cannot read it yet, together with the
        // turn-input and the first task revision in one batch; questionId then survives later
        // saves because save keeps it.
        return result(save(task, question, also = unsaved(seed) + turnInput(task, seed)))
    }

    /** Makes [input] the task's current turn, unless it already has a `turn-input`. */
    private fun accept(task: LearningTask, input: RecordEnvelope): LearningTask {
        val inputRef = Json.encodeToJsonElement(RecordRef.serializer(), input.ref)
        // A turn-input that already points at this input ref means the input was accepted before,
        // so the task comes back unchanged and nothing is written.
        if (records.taskRecords(workspaceId, task.id).any { it.ref.kind == "turn-input" && it.payload["inputRef"] == inputRef }) return task
        // Each new input gets a fresh requestId, which names its turn-input; a COMPLETE task stays
        // COMPLETE, so run then returns without stepping, and any other status becomes READY.
        val next = task.copy(
            requestId = UUID.randomUUID().toString(),
            status = if (task.status == TaskStatus.COMPLETE) TaskStatus.COMPLETE else TaskStatus.READY,
        )
        // Same batch shape as create: the input if not yet stored, its turn-input, then the new
        // task revision.
        save(next, also = unsaved(input) + turnInput(next, input))
        return next
    }

    /**
     * Any read failure, not only a missing record, counts as unsaved and puts the input in the
     * batch.
     */
    private fun unsaved(input: RecordEnvelope) =
        if (runCatching { records.read(workspaceId, input.ref) }.isSuccess) emptyList() else listOf(input)

    /**
     * The turn-input's id is the task's requestId at revision 1, giving one per requestId;
     * response is MESSAGE when the input names none.
     */
    private fun turnInput(task: LearningTask, input: RecordEnvelope) = RecordEnvelope(
        RecordRef("turn-input", requireNotNull(task.requestId), 1), workspaceId, task.id, now(),
        buildJsonObject {
            put("inputRef", Json.encodeToJsonElement(RecordRef.serializer(), input.ref))
            put("response", input.payload["response"]?.jsonPrimitive?.contentOrNull ?: "MESSAGE")
        },
    )

    /**
     * Steps the flow from [event] (or first carries out [effect], when a stopped step is run
     * again) until it waits for the learner or stops; every failure is written on the task.
     */
    private suspend fun run(begin: LearningTask, event: FlowEvent?, effect: FlowEffect? = null, explicit: Boolean = false): TurnResult {
        // A COMPLETE task is never stepped again; its latest revision is returned and nothing is
        // written.
        if (begin.status == TaskStatus.COMPLETE) return result(current(begin.id))
        // A fresh budget per turn, registered before the first save so pause can cancel the turn
        // from its start.
        val budget = ExecutionBudget(maxDurationMillis = TURN_BUDGET_MILLIS)
        running[begin.id] = budget
        // Every revision this turn saves derives from this RUNNING copy until an effect sets the
        // final status.
        var task = begin.copy(status = TaskStatus.RUNNING)
        // Refs of the non-task records this turn wrote, returned in the TurnResult.
        val saved = mutableListOf<RecordRef>()
        // end logs one line per turn through turnLog with the final revision's status and
        // localIssueCode.
        fun end(record: RecordEnvelope): TurnResult {
            turnLog.log("task=${task.id} request=${task.requestId} node=${task.state.nodeId} status=${record.payload["status"]} issue=${record.payload["localIssueCode"]}")
            return result(record, saved)
        }
        // keep returns its records as they are and notes their refs in saved.
        fun keep(vararg also: RecordEnvelope): List<RecordEnvelope> = also.toList().also { list -> saved += list.map { it.ref } }
        try {
            // RUNNING is written before any outside work, so a process stopped mid-turn leaves a
            // RUNNING task for recover to settle.
            save(task)
            // A bundle that cannot be loaded ends the turn as UNAVAILABLE with the failure message
            // as localIssue; no flow step runs.
            val bundle = try {
                bundle(task.id)
            } catch (failure: Exception) {
                return end(save(task.copy(status = TaskStatus.UNAVAILABLE), mapOf("localIssue" to JsonPrimitive(failure.message ?: "UNAVAILABLE"))))
            }
            val flow = bundle.flows.getValue(task.state.flowId)
            // May write a binding revision, or throw SubjectClarification, which ends the turn as
            // NEEDS_CLARIFICATION.
            bindTeacher(task, bundle)
            var next = event
            var step = effect
            var toolIssue: String? = null
            // At most 64 effects per turn: every branch either returns or sets the next event, and
            // a turn still going after 64 is paused as STEP_BUDGET_EXCEEDED; repeat is inline, so
            // return inside it leaves run.
            repeat(64) {
                // A given effect is used once without the interpreter; otherwise the interpreter
                // steps from next, which must be set, and must yield exactly one effect, else
                // single throws and the turn is paused as UNATTRIBUTED. The new flow state is
                // applied before the effect runs, so later saves record the node it led to.
                val todo = step ?: FlowInterpreter(context.scope(task, bundle))
                    .step(flow, task.state, requireNotNull(next), context.facts(task, bundle))
                    .also { task = task.copy(state = it.state) }
                    .effects.single()
                step = null
                when (todo) {
                    is FlowEffect.AskStudent -> {
                        // The question is stored as a teacher message already marked displayed, in
                        // the same batch as the AWAITING_INPUT revision.
                        val ask = message(task, buildJsonObject {
                            put("promptId", "host.ask")
                            put("body", todo.prompt)
                            put("blocks", encodeBlocks(listOf(ContentBlock.Text(todo.prompt))))
                            put("displayed", true)
                        })
                        return end(save(task.copy(status = TaskStatus.AWAITING_INPUT), also = keep(ask)))
                    }
                    FlowEffect.AwaitStudent -> return end(save(task.copy(status = TaskStatus.AWAITING_INPUT)))
                    is FlowEffect.Generate -> {
                        // Either a verified-draft record, or the verification record paired with
                        // the task revision generate already saved.
                        val (draft, stop) = generate(task, bundle, todo, budget)
                        // saved gets the verified-draft ref, or the verification record's ref when
                        // the draft did not pass.
                        saved += draft?.ref ?: stop!!.first.ref
                        // generate already wrote the REVISE or NEEDS_CLARIFICATION revision; the
                        // turn ends with it.
                        if (draft == null) return end(stop!!.second)
                        // The flow goes on with a model event carrying the verified draft's
                        // content and the current node.
                        next = FlowEvent("model", buildJsonObject {
                            put("nodeId", task.state.nodeId)
                            put("draft", draft.payload.getValue("draft"))
                        })
                    }
                    is FlowEffect.CallTool -> {
                        // Host placeholders among the arguments are replaced before the call.
                        val call = bind(todo.call, task)
                        val context = ToolContext(workspaceId, task.id, requireNotNull(task.requestId), task.skill)
                        // review.build goes through reconciliation only on an explicit continue;
                        // in a normal turn it is called like any other tool.
                        val outcome = if (explicit && call.name == "review.build") tools.reconcileReviewExplicitly(call, context, budget)
                        else tools.call(call, context, budget)
                        // A call whose result is in doubt stops the turn as RESULT_UNKNOWN, to be
                        // settled with continueLocalExplicitly.
                        if (outcome.status == "RECONCILIATION_REQUIRED") {
                            return end(stopped(task, TaskStatus.RESULT_UNKNOWN, TurnFailure.TOOL_CALL_IN_FLIGHT))
                        }
                        // The last non-ok status stays set for the rest of the turn, and a later
                        // Pause reports it instead of its own reason; the flow sees each status in
                        // the tool event either way.
                        if (outcome.status != "ok") toolIssue = outcome.status
                        next = FlowEvent("tool", buildJsonObject {
                            put("nodeId", task.state.nodeId)
                            put("callId", call.id)
                            put("status", outcome.status)
                        })
                    }
                    is FlowEffect.Publish -> {
                        // Publishing needs the verifiedDraftRef of the latest task revision;
                        // without one getValue throws and the turn is paused as UNATTRIBUTED.
                        val verified = records.read(workspaceId, verifiedDraftOf(task))
                        val draft = todo.draft
                        // Materials for the draft's blocks and every section's blocks are ensured
                        // first; their errors are recorded on the message rather than ending the
                        // turn.
                        val receipt = materials.ensure(workspaceId, task.id, draft.blocks + draft.sections.values.flatten())
                        val shown = message(task, buildJsonObject {
                            put("promptId", verified.payload.getValue("promptId"))
                            put("mode", draft.mode.name)
                            put("verified", true)
                            put("materialsReady", receipt.errors.isEmpty())
                            put("published", false)
                            put("delivered", false)
                            // Reads guidanceDecision.mainQuestionCount from the draft data; a
                            // missing object or a non-integer count gives 0.
                            put("guidanceQuestionCount", (draft.data["guidanceDecision"] as? JsonObject)?.get("mainQuestionCount")?.jsonPrimitive?.intOrNull ?: 0)
                            // A draft with no top-level blocks gets its sections' blocks flattened
                            // in their place.
                            put("blocks", encodeBlocks(draft.blocks.ifEmpty { draft.sections.values.flatten() }))
                            put("sections", JsonObject(draft.sections.mapValues { (_, blocks) -> encodeBlocks(blocks) }))
                            put("conceptIds", JsonArray(draft.conceptIds.map(::JsonPrimitive)))
                            put("verifiedDraftRef", Json.encodeToJsonElement(RecordRef.serializer(), verified.ref))
                            put("materialErrors", JsonArray(receipt.errors.map(::JsonPrimitive)))
                        })
                        // The pending list holds only this message, so acknowledgePublished must
                        // be given exactly [shown.ref] to move on.
                        val pending = Json.encodeToJsonElement(ListSerializer(RecordRef.serializer()), listOf(shown.ref))
                        // The message is stored unpublished and undelivered until
                        // acknowledgePublished writes the revision that marks both.
                        return end(save(task.copy(status = TaskStatus.AWAITING_DISPLAY), mapOf("pending" to pending), keep(shown)))
                    }
                    is FlowEffect.Finish -> {
                        // The completion id is the digest of the task id, so every completion of a
                        // task has the same id at revision 1.
                        val completion = RecordEnvelope(RecordRef("completion", digest("${task.id}:completion"), 1), workspaceId, task.id, now(),
                            buildJsonObject {
                                put("reason", todo.reason)
                                put("requestId", task.requestId)
                                // Names the verified draft of the latest task revision, when there
                                // is one.
                                current(task.id).payload["verifiedDraftRef"]?.let { put("verifiedDraftRef", it) }
                            })
                        // The completion, its pending outbox marker and the COMPLETE revision are
                        // appended in one batch, so the marker is stored together with its
                        // completion.
                        val record = save(task.copy(status = TaskStatus.COMPLETE), also = keep(completion, outbox.pending(completion)))
                        // Export failures are swallowed here; the pending marker lets recover and
                        // flushModel try again.
                        runCatching { outbox.flush(workspaceId, task.id) }
                        return end(record)
                    }
                    is FlowEffect.Pause -> return end(
                        save(task.copy(status = TaskStatus.PAUSED), buildMap {
                            put("localIssue", JsonPrimitive(toolIssue ?: todo.reason))
                            // localIssueCode is written only when a tool status caused the pause.
                            if (toolIssue != null) put("localIssueCode", failureCodeOf(TurnFailure.TOOL_RESULT_NOT_OK))
                        }),
                    )
                }
            }
            // Reached only after 64 effects with no stopping one.
            return end(stopped(task, TaskStatus.PAUSED, TurnFailure.UNATTRIBUTED, "STEP_BUDGET_EXCEEDED"))
        } catch (cancelled: CancellationException) {
            // A pause stopped the turn's budget while this coroutine goes on: the step in progress is kept, paused.
            if (!currentCoroutineContext().isActive) throw cancelled
            // pausedFromStatus is RUNNING here, matching what pause writes for a task it pauses
            // itself.
            return end(save(task.copy(status = TaskStatus.PAUSED), mapOf("pausedFromStatus" to JsonPrimitive(TaskStatus.RUNNING.name))))
        } catch (clarification: SubjectClarification) {
            // The clarification message becomes localIssue; clearing it takes a teacher choice or
            // a new turn.
            return end(save(task.copy(status = TaskStatus.NEEDS_CLARIFICATION), mapOf("localIssue" to JsonPrimitive(clarification.message.orEmpty()))))
        } catch (failure: Exception) {
            // CancellationException and SubjectClarification are handled above, so only other
            // exceptions get here. Any MODEL_ attribution gives RESULT_UNKNOWN and the rest
            // PAUSED; e.g. INVALID_CONFIG from generate becomes MODEL_REQUEST_NOT_SENT,
            // RESULT_UNKNOWN, modelFailureCode INVALID_CONFIG.
            val attribution = attributionOf(failure)
            val status = if (attribution.name.startsWith("MODEL_")) TaskStatus.RESULT_UNKNOWN else TaskStatus.PAUSED
            // The model failure code comes from the failure or else its cause: a
            // TransientNetworkFailure wrapping a NETWORK ModelFailure is attributed
            // MODEL_TRANSPORT and records NETWORK from its cause.
            return end(stopped(task, status, attribution, failure.message, modelFailureCodeOf(failure) ?: failure.cause?.let(::modelFailureCodeOf)))
        } finally {
            // Runs on every exit, return or throw, so no finished turn stays cancellable through
            // the map.
            running.remove(begin.id)
        }
    }

    /**
     * One verified draft for [effect]: model rounds (with the model's tool calls), then the
     * verifier; a malformed reply or a REVISE report is sent back once for repair. Returns the
     * saved `verified-draft`, or the `verification` and task records of a draft that did not pass.
     */
    private suspend fun generate(
        task: LearningTask,
        bundle: TeachingBundle,
        effect: FlowEffect.Generate,
        budget: ExecutionBudget,
    ): Pair<RecordEnvelope?, Pair<RecordEnvelope, RecordEnvelope>?> {
        // Checked before any record is written, so an unavailable model leaves no model-request
        // behind.
        if (!modelAvailable()) throw ModelFailure("INVALID_CONFIG")
        // The prompt text must exist under templates.prompts for the prompt id; it goes both to
        // the verifier and into every repair message.
        val instruction = bundle.templates.getValue("prompts").jsonObject.getValue(effect.promptId).jsonPrimitive.content
        val scope = context.scope(task, bundle)
        // Built once and reused for both attempts.
        val verification = VerificationContext(
            profile = context.profile(task),
            originalRecords = context.original(task),
            facts = context.facts(task, bundle),
            scope = scope,
            teachingGuidance = context.teachingGuidance(task, bundle),
            turnPromptId = effect.promptId,
            turnInstruction = instruction,
            guidancePolicy = bundle.guidance,
            taskId = task.id,
            requiredVariations = bundle.templates.getValue("practice").jsonObject.getValue("problem").jsonObject
                .getValue("variationCount").jsonPrimitive.intOrNull ?: 1,
        )
        var messages = context.messages(task, bundle, effect.promptId)
        var draft: TeachingDraft? = null
        var report: VerificationReport? = null
        // At most two drafts: a malformed reply or a REVISE report on the first attempt appends a
        // repair message and tries once more, and whatever the second attempt yields is final.
        for (attempt in 0..1) {
            draft = try {
                complete(task, messages, effect, budget)
            } catch (failure: ModelFailure) {
                val diagnostic = failure.cause as? ReplyDiagnostic
                val body = diagnostic?.rejectedPublicBody
                // Repair is tried only for INVALID_REPLY on the first attempt with a rejected body
                // in the diagnostic; anything else propagates to run.
                if (attempt == 1 || failure.code != "INVALID_REPLY" || body == null) throw failure
                messages = messages + malformedDraftRepair(body, diagnostic.stage.name, instruction)
                continue
            }
            report = verifier.check(draft, verification, budget)
            // Any status other than REVISE ends the loop at once.
            if (report.status != VerificationStatus.REVISE) break
            messages = messages + draftRepair(draft, report, scope, instruction)
        }
        // report is always set here, because a failing second attempt rethrows instead of
        // continuing.
        val checked = requireNotNull(report)
        // Every outcome gets a verification record with a random id, tied to the turn's requestId.
        val checkRecord = RecordEnvelope(RecordRef("verification", UUID.randomUUID().toString(), 1), workspaceId, task.id, now(),
            buildJsonObject {
                put("status", checked.status.name)
                put("issues", JsonArray(checked.issues.map(::JsonPrimitive)))
                put("basis", checked.basis)
                put("promptId", effect.promptId)
                put("requestId", task.requestId)
            })
        if (checked.status != VerificationStatus.VERIFIED) {
            // REVISE after the repair gives TaskStatus.REVISE; any other unverified status gives
            // NEEDS_CLARIFICATION, with the issues joined as localIssue.
            val status = if (checked.status == VerificationStatus.REVISE) TaskStatus.REVISE else TaskStatus.NEEDS_CLARIFICATION
            val stop = save(task.copy(status = status), mapOf("localIssue" to JsonPrimitive(checked.issues.joinToString())), listOf(checkRecord))
            return null to (checkRecord to stop)
        }
        val verified = RecordEnvelope(RecordRef("verified-draft", UUID.randomUUID().toString(), 1), workspaceId, task.id, now(),
            buildJsonObject {
                put("hostVerified", true)
                put("promptId", effect.promptId)
                put("requestId", task.requestId)
                put("draft", encodeDraft(requireNotNull(draft)))
            })
        // The revision naming the verified draft is saved with the verification and the draft;
        // save carries verifiedDraftRef on, where Publish, Finish and bind read it.
        save(task, mapOf("verifiedDraftRef" to Json.encodeToJsonElement(RecordRef.serializer(), verified.ref)), listOf(checkRecord, verified))
        return verified to null
    }

    /** Model rounds until the model answers with a draft; its tool calls run in between. */
    private suspend fun complete(task: LearningTask, messages: List<ModelMessage>, effect: FlowEffect.Generate, budget: ExecutionBudget): TeachingDraft {
        var history = messages
        val requestId = requireNotNull(task.requestId)
        // Only records.search is offered to the model.
        val offered = listOf(ToolRegistry.specs.getValue("records.search"))
        // The loop has no round limit of its own; it ends when a reply has no calls or when a call
        // or the budget throws.
        while (true) {
            // Each round is written as SENT before the gateway is called, so a round that never
            // returns stays SENT in the records.
            val round = RecordEnvelope(RecordRef("model-request", UUID.randomUUID().toString(), 1), workspaceId, task.id, now(),
                buildJsonObject {
                    put("requestId", requestId)
                    put("promptId", effect.promptId)
                    put("status", RequestStatus.SENT.name)
                })
            // Keyed by the round's own id.
            records.appendBatch(workspaceId, listOf(round), "model-request-${round.ref.id}")
            val reply = try {
                // Reply text streams through modelStream while the round runs.
                budget.modelRequest {
                    try {
                        gateway.complete(config(), ModelRequest(workspaceId, task.id, history, offered, effect.allowedModes, requestId), modelStream::publish)
                    } catch (failure: ModelFailure) {
                        // Only a network failure may be retried by the budget.
                        if (failure.code == "NETWORK") throw TransientNetworkFailure(false).apply { initCause(failure) }
                        throw failure
                    }
                }
            } catch (failure: Exception) {
                // Cancellation marks the round CANCELLED, any other failure COMPLETED, before the
                // failure goes on to generate and run.
                settle(round, if (failure is CancellationException) RequestStatus.CANCELLED else RequestStatus.COMPLETED)
                throw failure
            }
            settle(round, RequestStatus.COMPLETED)
            // A reply without calls must carry a draft; the ModelFailure thrown otherwise has no
            // diagnostic, so generate does not repair it and rethrows.
            if (reply.calls.isEmpty()) return reply.draft ?: throw ModelFailure("INVALID_REPLY")
            // Tool calls run one by one under the same budget and the turn's requestId.
            val results = reply.calls.map { tools.call(it, ToolContext(workspaceId, task.id, requestId, task.skill), budget) }
            // The calls and their results are appended in order, so the next round sees the whole
            // exchange.
            history = history + ModelMessage("assistant", emptyList(), reply.calls, continuation = reply.continuation) +
                ModelMessage("tool", emptyList(), results = results)
        }
    }

    /** Closes a model round that is still SENT (a pause may have cancelled it already). */
    private fun settle(round: RecordEnvelope, status: RequestStatus) {
        // A missing round or one no longer SENT is left as it is, so a second settle of the same
        // round writes nothing.
        val latest = records.current(workspaceId, "model-request", round.ref.id) ?: return
        if (latest.payload["status"] != JsonPrimitive(RequestStatus.SENT.name)) return
        // The settled revision gets a new createdAt; readModel orders rounds by their first
        // revision, so this does not move the round.
        val next = latest.copy(
            ref = latest.ref.copy(revision = latest.ref.revision + 1),
            createdAt = now(),
            payload = JsonObject(latest.payload + ("status" to JsonPrimitive(status.name))),
        )
        // The key includes the status, e.g. model-request-<id>-COMPLETED.
        records.appendBatch(workspaceId, listOf(next), "model-request-${round.ref.id}-${status.name}")
    }

    /** Binds the task's teacher when the bundle has teachers and the task has none yet. */
    private suspend fun bindTeacher(task: LearningTask, bundle: TeachingBundle) {
        val specialists = bundle.specialists ?: return
        // A task that already has a binding keeps it; routing runs only for the first binding.
        if (TeacherBindings.read(records, task, bundle) != null) return
        val request = TeacherBindings.request(records, task, bundle)
        // A fixed choice wins, then the router's label resolved for the learner's stage; with
        // neither, the turn stops for clarification.
        val profile = TeacherBindings.fixedChoice(records, task, request, bundle)
            ?: resolveRoutingLabel(UnknownSubjectRouter.classify(request), specialists, context.profile(task).stage)
            ?: throw SubjectClarification("请先确认本题专科教师。")
        // The sources are the task's original records other than teacher messages.
        val sources = context.original(task).filter { it.payload["role"] != JsonPrimitive("teacher") }.map { it.ref }
        // Recorded as ROUTED, where chooseTeacher records USER.
        val binding = TeacherBinding(profile.id, profile.subjectId, "ROUTED", task.skill, sources)
        save(task, mapOf("teacherBinding" to Json.encodeToJsonElement(TeacherBinding.serializer(), binding)))
        teachers.emit(task.id)
    }

    /** Puts the host's values into a flow tool call: `host.taskId` and `host.currentVerifiedDraft`. */
    private fun bind(call: ToolCall, task: LearningTask): ToolCall = call.copy(
        arguments = JsonObject(call.arguments.mapValues { (_, value) ->
            when (value) {
                // Only top-level arguments whose value is exactly one of the two placeholder
                // strings are replaced; nested values are left as they are.
                JsonPrimitive("host.taskId") -> JsonPrimitive(task.id)
                // With no verified draft on the task yet, the placeholder string is passed on
                // unchanged.
                JsonPrimitive("host.currentVerifiedDraft") -> runCatching { JsonPrimitive(verifiedDraftOf(task).id) }.getOrDefault(value)
                else -> value
            }
        }),
    )

    /**
     * Reads the latest task revision rather than the given task, so it sees a verifiedDraftRef
     * saved earlier in the same turn; throws NoSuchElementException when there is none.
     */
    private fun verifiedDraftOf(task: LearningTask): RecordRef =
        Json.decodeFromJsonElement(RecordRef.serializer(), current(task.id).payload.getValue("verifiedDraftRef"))

    /** A teacher message of the task's current turn. */
    private fun message(task: LearningTask, fields: JsonObject) = RecordEnvelope(
        RecordRef("message", UUID.randomUUID().toString(), 1), workspaceId, task.id, now(),
        JsonObject(mapOf("role" to JsonPrimitive("teacher"), "requestId" to JsonPrimitive(task.requestId)) + fields),
    )

    /**
     * Saves a stop status with localIssue (the issue text, or else the failure name) and
     * localIssueCode; e.g. TOOL_CALL_IN_FLIGHT with no issue stores TOOL_CALL_IN_FLIGHT in both.
     */
    private fun stopped(
        task: LearningTask,
        status: TaskStatus,
        failure: TurnFailure,
        issue: String? = null,
        modelFailureCode: String? = null,
    ): RecordEnvelope = save(task.copy(status = status), buildMap {
        put("localIssue", JsonPrimitive(issue ?: failure.name))
        put("localIssueCode", failureCodeOf(failure))
        modelFailureCode?.let { put("modelFailureCode", JsonPrimitive(it)) }
    })

    /**
     * Appends the task's next revision, with [also] in the same batch. The teacher binding and
     * choice and the verified draft carry over; the other fields a turn sets ([fields]) do not.
     */
    private fun save(task: LearningTask, fields: Map<String, JsonElement> = emptyMap(), also: List<RecordEnvelope> = emptyList()): RecordEnvelope {
        val previous = records.current(workspaceId, "task", task.id)
        // Only these four keys survive from the previous revision; pending, localIssue or
        // pausedFromStatus, for example, are gone from the next revision unless set again.
        val kept = previous?.payload.orEmpty().filterKeys { it in setOf("teacherBinding", "teacherChoice", "verifiedDraftRef", "questionId") }
        // A task's first revision is 1.
        val revision = (previous?.ref?.revision ?: 0) + 1
        // Precedence: fields override kept values, JsonNull entries are then dropped (clearing a
        // kept key), and encodeTask's keys override both.
        val envelope = RecordEnvelope(
            RecordRef("task", task.id, revision), workspaceId, task.id, now(),
            JsonObject((kept + fields).filterValues { it != JsonNull } + encodeTask(task)),
        )
        // The extra records precede the task revision in the batch, keyed task-<id>-<revision>,
        // e.g. task-abc-5 for a fifth revision.
        records.appendBatch(workspaceId, also + envelope, "task-${task.id}-$revision")
        return envelope
    }

    /**
     * Throws IllegalStateException "Unknown task" for an id with no task record.
     */
    private fun current(taskId: String): RecordEnvelope =
        checkNotNull(records.current(workspaceId, "task", taskId)) { "Unknown task" }

    /**
     * Looked up again on every call with the trusted keys and capabilities; nothing is cached
     * here.
     */
    private fun bundle(taskId: String): TeachingBundle = skills.teaching(TaskKey(workspaceId, taskId), keys, capabilities)

    private fun nodeOf(task: LearningTask) = buildJsonObject { put("nodeId", task.state.nodeId) }

    /**
     * awaitingInput is true only for AWAITING_INPUT, and localIssue is whatever the given revision
     * carries.
     */
    private fun result(record: RecordEnvelope, saved: List<RecordRef> = emptyList()): TurnResult {
        val status = TaskStatus.valueOf(record.payload.getValue("status").jsonPrimitive.content)
        return TurnResult(saved, status, status == TaskStatus.AWAITING_INPUT, record.payload["localIssue"]?.jsonPrimitive?.contentOrNull)
    }
}
