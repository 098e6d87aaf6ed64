package cn.pririvo.aitutor.learning

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import cn.pririvo.aitutor.TutorApplication
import cn.pririvo.aitutor.core.queue.QueueItemStatus
import cn.pririvo.aitutor.core.tutoring.StudyIntent
import cn.pririvo.aitutor.exports.ExportWorker
import cn.pririvo.aitutor.exports.startWorkManager
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The chat's jobs that click in its menus, dialogs and inline review (ChatTab's harness). */
class ChatFollowUpTest : ChatTab() {
    @Test fun aCompletedTaskIsFollowedUpInALinkedTask() {
        val first = askQuestion()
        // Marked complete as a finished model round would leave it; the emptied literal stops every round before that.
        val done = task(first)
        graph.records.appendBatch(workspace, listOf(done.copy(ref = done.ref.copy(revision = done.ref.revision + 1), payload = JsonObject(done.payload + ("status" to JsonPrimitive("COMPLETE"))))), "complete-$first")
        compose.onNodeWithTag("chat-more").performClick()
        tap(hasTestTag("chat-more-export-preview"))
        tap(hasText("刷新"))
        idle()
        waitFor(hasTestTag("chat-more-follow-up"))
        tap(hasTestTag("chat-more-follow-up"))
        compose.onNodeWithTag("chat-continuation-confirm").performClick()
        send("再来一道类似的题")
        until { selectedTask() != first && selectedTask() != null }
        val message = graph.records.records(workspace).single { it.payload["body"] == JsonPrimitive("再来一道类似的题") }
        assertEquals(JsonPrimitive(first), message.payload["parentTaskId"])
    }
}

class ChatIntentCorrectionTest : ChatTab() {
    @Test fun correctingTheIntentRestartsTheQuestionAsANewTask() {
        val first = askQuestion()
        correctIntent(StudyIntent.CONCEPT)
        assertEquals(JsonPrimitive("CONCEPT"), task().payload["intent"])
        assertEquals(JsonPrimitive("PAUSED"), task(first).payload["status"])
    }
}

class ChatFollowLatestTest : ChatTab() {
    @Test fun scrollingUpInAnotherTaskStopsFollowingTheLatestMessage() {
        askQuestion()
        // The intent correction moves the chat to a new task without leaving the transcript.
        correctIntent(StudyIntent.CONCEPT)
        idle()
        // A long message makes the transcript taller than the window; the learner then scrolls up.
        send((1..40).joinToString("\n") { "第 $it 行" })
        waitFor(hasText("第 40 行", substring = true))
        idle()
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("第 1 行", substring = true))).performTouchInput { swipeDown() }
        waitFor(hasTestTag("chat-scroll-latest"))
    }
}

class ChatTeacherTest : ChatTab() {
    @Test fun anActivityPromptIsTypedOnAnotherTeacherIsChosenAndCourseDetailsAreSaved() {
        askQuestion()
        // An activity fills the composer with its prompt; what the student types goes after it, so the activity stays.
        compose.onNodeWithTag("teacher-menu").performClick()
        tap(hasText("请给我一个分步示例："))
        waitFor(hasTestTag("chat-input") and hasText("请给我一个分步示例："))
        compose.onNodeWithTag("chat-input").performTextInput("一元一次方程")
        val composer = graph.learningModel().composerState.value
        assertEquals("请给我一个分步示例：一元一次方程" to "worked-example", composer.text to composer.activityId)

        compose.onNodeWithTag("teacher-menu").performClick()
        tap(hasText("换老师"))
        val other = compose.onAllNodes(SemanticsMatcher("another teacher") { node ->
            val tag = node.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.TestTag) { null }
            tag != null && tag.startsWith("teacher-") && tag != "teacher-menu" && tag != "teacher-mathematics"
        }).fetchSemanticsNodes().first().config[androidx.compose.ui.semantics.SemanticsProperties.TestTag]
        compose.onNodeWithTag(other).performClick()
        until { task().payload["teacherBinding"]?.jsonObject?.get("teacherId") == JsonPrimitive(other.removePrefix("teacher-")) }
        // The chat refuses a save while the teacher's action is still running.
        idle()

        compose.onNodeWithTag("teacher-menu").performClick()
        tap(hasText("课程进度"))
        compose.onNode(hasText("教材版本")).performTextInput("人教版")
        compose.onNodeWithText("保存").performClick()
        until { graph.records.records(workspace).any { it.ref.kind == "course-context" } }
    }
}

class ChatExportTest : ChatTab() {
    @Test fun anExportRequestReachesTheExportWorker() {
        val context = ApplicationProvider.getApplicationContext<TutorApplication>()
        startWorkManager(context)
        // A task is pinned to a question when it starts from the question queue; the snapshot needs that.
        val model = queuePhotoQuestions()
        tap(hasTestTag("queue-start"))
        until { model.state.value.questionQueue?.currentItem?.status == QueueItemStatus.ACTIVE }
        idle()
        compose.onNodeWithTag("chat-more").performClick()
        tap(hasTestTag("chat-more-export-image"))
        until { graph.records.records(workspace).any { it.ref.kind == "export-request" } }
        val snapshot = graph.records.records(workspace).single { it.ref.kind == "export-request" }.ref.id
        val works = { WorkManager.getInstance(context).getWorkInfosForUniqueWork("long-image-$workspace-$snapshot").get() }
        // The scheduler's enqueue completes on WorkManager's own threads.
        until { works().isNotEmpty() }
        val work = { works().single() }
        assertTrue(work().tags.contains(ExportWorker::class.java.name))
        // The app's scheduler starts the worker.
        until { work().state != WorkInfo.State.ENQUEUED }
    }
}

class ChatPhotoQueueTest : ChatTab() {
    @Test fun aPhotoQuestionIsReviewedConfirmedAndQueued() {
        val model = queuePhotoQuestions()
        val (first, second) = checkNotNull(model.state.value.questionQueue).items.map { it.questionRef }
        tap(hasTestTag("queue-up-${second.id}"))
        until { model.state.value.questionQueue?.items?.map { it.questionRef } == listOf(second, first) }
        idle()
        // Starting the queue asks back on its first question; skipping moves on to the next.
        tap(hasTestTag("queue-start"))
        until { model.state.value.questionQueue?.currentItem?.status == QueueItemStatus.ACTIVE }
        idle()
        tap(hasTestTag("queue-skip"))
        until { model.state.value.questionQueue?.items?.first()?.status == QueueItemStatus.SKIPPED }
    }
}

