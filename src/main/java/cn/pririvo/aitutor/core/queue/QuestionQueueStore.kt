package cn.pririvo.aitutor.core.queue

import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.skill.api.SkillRef
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val SELECTION_ID = "selected"

private const val QUEUE_KIND = "question-queue"

private const val SELECTION_KIND = "question-queue-selection"

/**
 * Concurrent map, so threads can share one lock per key.
 */
private val queueLocks = ConcurrentHashMap<String, ReentrantLock>()

/**
 * The queues of confirmed photo questions. Each queue is one "question-queue" record whose payload
 * is the plain [QuestionQueue]; every change adds a revision. The workspace's selected queue is the
 * "question-queue-selection" record with payload {"queueId": id or null}.
 */
class QuestionQueueStore(private val records: StudyRepository) {
    private fun <T> locked(workspaceId: String, block: () -> T): T =
        queueLocks.computeIfAbsent(workspaceId) { ReentrantLock() }.withLock(block)

    // One queue per batch, so the records written with the questions and a later enqueue agree.
    private fun queueId(batchRef: RecordRef) =
        UUID.nameUUIDFromBytes("$QUEUE_KIND:${batchRef.kind}:${batchRef.id}:${batchRef.revision}".toByteArray()).toString()

    private fun envelope(queue: QuestionQueue, revision: Int) = RecordEnvelope(
        RecordRef(QUEUE_KIND, queue.id, revision), queue.workspaceId, null, OffsetDateTime.now().toString(),
        Json.encodeToJsonElement(queue).jsonObject,
    )

    /** The queue record to append in the same batch as the confirmed questions [created]. */
    fun pendingCreationRecords(workspaceId: String, batchRef: RecordRef, created: List<RecordEnvelope>, skillRef: SkillRef): List<RecordEnvelope> {
        if (created.isEmpty()) return emptyList()
        val queue = QuestionQueue(queueId(batchRef), workspaceId, batchRef, skillRef, created.map { QueueItem(it.ref) })
        return listOf(envelope(queue, 1))
    }

    /** Returns the batch's queue, creating it with [refs] in order when the batch has none yet. */
    fun enqueue(workspaceId: String, batchRef: RecordRef, refs: List<RecordRef>, pin: SkillRef): QuestionQueue = locked(workspaceId) {
        val id = queueId(batchRef)
        val existing = records.current(workspaceId, QUEUE_KIND, id)?.let { Json.decodeFromJsonElement<QuestionQueue>(it.payload) }
        if (existing != null) {
            require(existing.skillRef == pin && existing.batchRef == batchRef)
            return@locked existing
        }
        val queue = QuestionQueue(id, workspaceId, batchRef, pin, refs.map { QueueItem(it) })
        records.appendBatch(workspaceId, listOf(envelope(queue, 1)), "$QUEUE_KIND-$id-1")
        queue
    }

    fun get(workspaceId: String, id: String): QuestionQueue =
        Json.decodeFromJsonElement(requireNotNull(records.current(workspaceId, QUEUE_KIND, id)) { "Queue not found" }.payload)

    fun select(workspaceId: String, id: String) = locked(workspaceId) {
        get(workspaceId, id)
        writeSelection(workspaceId, JsonPrimitive(id))
    }

    fun deselect(workspaceId: String) = locked(workspaceId) { writeSelection(workspaceId, JsonNull) }

    private fun writeSelection(workspaceId: String, queueId: JsonPrimitive) {
        val existing = records.current(workspaceId, SELECTION_KIND, SELECTION_ID)
        if ((existing?.payload?.get("queueId") ?: JsonNull) == queueId) return
        val revision = (existing?.ref?.revision ?: 0) + 1
        records.appendBatch(
            workspaceId,
            listOf(RecordEnvelope(RecordRef(SELECTION_KIND, SELECTION_ID, revision), workspaceId, null, OffsetDateTime.now().toString(), JsonObject(mapOf("queueId" to queueId)))),
            "$SELECTION_KIND-$revision",
        )
    }

    /** The selected queue, or null when none is selected. */
    fun current(workspaceId: String): QuestionQueue? =
        records.current(workspaceId, SELECTION_KIND, SELECTION_ID)?.payload?.get("queueId")
            ?.jsonPrimitive?.contentOrNull?.let { get(workspaceId, it) }

    // Applies [change] to the stored queue and appends the result as the next revision, unless it
    // is unchanged.
    private fun update(workspaceId: String, id: String, change: (QuestionQueue) -> QuestionQueue): QuestionQueue = locked(workspaceId) {
        val stored = requireNotNull(records.current(workspaceId, QUEUE_KIND, id)) { "Queue not found" }
        val queue = Json.decodeFromJsonElement<QuestionQueue>(stored.payload)
        val changed = change(queue)
        if (changed != queue) {
            val revision = stored.ref.revision + 1
            records.appendBatch(workspaceId, listOf(envelope(changed, revision)), "$QUEUE_KIND-$id-$revision")
        }
        changed
    }

    private fun QuestionQueue.item(ref: RecordRef) = items.indexOfFirst { it.questionRef == ref }.also { require(it >= 0) { "Question not in queue" } }

    private fun QuestionQueue.withItem(index: Int, item: QueueItem) = copy(items = items.toMutableList().also { it[index] = item })

    /** Gives the question its task; a waiting item becomes ACTIVE. */
    fun linkTask(workspaceId: String, id: String, questionRef: RecordRef, taskId: String): QuestionQueue = update(workspaceId, id) { queue ->
        val index = queue.item(questionRef)
        val item = queue.items[index]
        require(item.taskId == null || item.taskId == taskId) { "Question already has another task" }
        queue.withItem(index, item.copy(taskId = taskId, status = if (item.status == QueueItemStatus.WAITING) QueueItemStatus.ACTIVE else item.status))
    }

    fun markExplained(workspaceId: String, id: String, ref: RecordRef): QuestionQueue = update(workspaceId, id) { queue ->
        val index = queue.item(ref)
        queue.withItem(index, queue.items[index].copy(status = QueueItemStatus.EXPLAINED))
    }

    fun pause(workspaceId: String, id: String): QuestionQueue = update(workspaceId, id) { it.copy(paused = true) }

    fun resume(workspaceId: String, id: String): QuestionQueue = update(workspaceId, id) { it.copy(paused = false) }

    /**
     * Moves past the current question when it is still [expected]; a question left without an
     * explanation is marked NEEDS_ATTENTION. A stale [expected] changes nothing.
     */
    fun next(workspaceId: String, id: String, expected: RecordRef): QuestionQueue = advance(workspaceId, id, expected) { item ->
        if (item.status == QueueItemStatus.EXPLAINED) item else item.copy(status = QueueItemStatus.NEEDS_ATTENTION)
    }

    /** Marks the current question SKIPPED and moves on; a stale [expected] changes nothing. */
    fun skip(workspaceId: String, id: String, expected: RecordRef): QuestionQueue = advance(workspaceId, id, expected) {
        it.copy(status = QueueItemStatus.SKIPPED)
    }

    private fun advance(workspaceId: String, id: String, expected: RecordRef, leave: (QueueItem) -> QueueItem) = update(workspaceId, id) { queue ->
        val item = queue.currentItem
        if (item?.questionRef != expected) queue
        else queue.withItem(queue.currentIndex, leave(item)).copy(currentIndex = queue.currentIndex + 1)
    }

    /** Puts the WAITING questions in the order of [refs]; other items keep their places. */
    fun reorderWaiting(workspaceId: String, id: String, refs: List<RecordRef>): QuestionQueue = update(workspaceId, id) { queue ->
        val waiting = queue.items.filter { it.status == QueueItemStatus.WAITING }
        require(refs.size == waiting.size && refs.toSet() == waiting.map { it.questionRef }.toSet()) { "Order must name every waiting question once" }
        val byRef = waiting.associateBy { it.questionRef }
        val order = refs.iterator()
        queue.copy(items = queue.items.map { if (it.status == QueueItemStatus.WAITING) byRef.getValue(order.next()) else it })
    }

    /** Removes a WAITING question; the items after it move up. */
    fun removeWaiting(workspaceId: String, id: String, ref: RecordRef): QuestionQueue = update(workspaceId, id) { queue ->
        val index = queue.item(ref)
        require(queue.items[index].status == QueueItemStatus.WAITING) { "Only waiting questions can be removed" }
        queue.copy(
            items = queue.items.filterIndexed { i, _ -> i != index },
            currentIndex = if (index < queue.currentIndex) queue.currentIndex - 1 else queue.currentIndex,
        )
    }
}
