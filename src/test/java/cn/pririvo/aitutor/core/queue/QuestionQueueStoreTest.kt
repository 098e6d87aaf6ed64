/*
 * Drives QuestionQueueStore over a StudyRepository in a temp directory, checking how a queue of
 * three question refs moves and changes. next and skip take the question the caller believes is
 * current and act only when it matches. Each item ends EXPLAINED, SKIPPED or NEEDS_ATTENTION
 * depending on whether it was explained before moving on. Enqueuing the same batch again returns
 * the stored queue, and reordering or removal is limited to WAITING items.
 */
package cn.pririvo.aitutor.core.queue

import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.skill.api.LearnerContext
import cn.pririvo.aitutor.skill.api.SkillRef
import cn.pririvo.aitutor.skill.api.Stage
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QuestionQueueStoreTest {
    private val repository = StudyRepository(Files.createTempDirectory("queue"))
    private val workspace = repository.createWorkspace(LearnerContext(Stage.JUNIOR, 8, "math", emptySet()))
    private val store = QuestionQueueStore(repository)
    private val batch = RecordRef("question", "batch", 1)
    private val skill = SkillRef("initial", "1.0.0", "a".repeat(64))
    private val a = RecordRef("question", "a", 1)
    private val b = RecordRef("question", "b", 1)
    private val c = RecordRef("question", "c", 1)

    /**
     * Pairs each item's question id with its status so a whole queue can be compared in one
     * assertion.
     */
    private fun QuestionQueue.order() = items.map { it.questionRef.id to it.status }

    @Test
    fun nextAndSkipMoveOnOnlyFromTheExpectedQuestion() {
        val queue = store.enqueue(workspace, batch, listOf(a, b, c), skill)
        store.select(workspace, queue.id)
        store.linkTask(workspace, queue.id, a, "task-a")
        // A stale expected question changes nothing.
        assertEquals(0, store.next(workspace, queue.id, b).currentIndex)
        store.markExplained(workspace, queue.id, a)
        val moved = store.next(workspace, queue.id, a)
        assertEquals(b, moved.currentItem?.questionRef)
        // Skipping an unexplained question marks it SKIPPED; moving on without an explanation
        // leaves NEEDS_ATTENTION.
        store.skip(workspace, queue.id, b)
        store.linkTask(workspace, queue.id, c, "task-c")
        val done = store.next(workspace, queue.id, c)
        assertEquals(
            listOf("a" to QueueItemStatus.EXPLAINED, "b" to QueueItemStatus.SKIPPED, "c" to QueueItemStatus.NEEDS_ATTENTION),
            done.order(),
        )
        // After the last item moves on, the current queue reports completed.
        assertEquals(true, store.current(workspace)?.completed)
        // The same batch gives back the stored queue.
        assertEquals(done, store.enqueue(workspace, batch, listOf(a, b, c), skill))
        store.deselect(workspace)
        assertNull(store.current(workspace))
    }

    @Test
    fun reorderAndRemoveTouchOnlyWaitingQuestions() {
        val queue = store.enqueue(workspace, batch, listOf(a, b, c), skill)
        store.linkTask(workspace, queue.id, a, "task-a")
        val reordered = store.reorderWaiting(workspace, queue.id, listOf(c, b))
        assertEquals(listOf("a" to QueueItemStatus.ACTIVE, "c" to QueueItemStatus.WAITING, "b" to QueueItemStatus.WAITING), reordered.order())
        // a is ACTIVE, so a reorder list that includes it is rejected.
        assertEquals(IllegalArgumentException::class, runCatching { store.reorderWaiting(workspace, queue.id, listOf(a, b, c)) }.exceptionOrNull()!!::class)
        // Removing the ACTIVE item is also rejected; only c, still WAITING, can go.
        assertEquals(IllegalArgumentException::class, runCatching { store.removeWaiting(workspace, queue.id, a) }.exceptionOrNull()!!::class)
        val removed = store.removeWaiting(workspace, queue.id, c)
        assertEquals(listOf("a", "b"), removed.items.map { it.questionRef.id })
        // get returns an equal queue, so the removal was stored and not only returned.
        assertEquals(removed, store.get(workspace, queue.id))
    }
}
