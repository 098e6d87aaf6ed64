/*
 * Tests the due-review reminder. Each test adds one knowledge-evidence record with an ERROR
 * outcome, dated ten days back, to the active workspace and grants the notification permission.
 * The first test starts WorkManager and launches the app. It waits for the due toast and then for
 * the worker's notification, checks the notification's title and the tab extra of its content
 * intent, and relaunches with that intent. The second test calls the reminder directly to show
 * that notifyIfDue reports the due count whether posting is on or off.
 */
package cn.pririvo.aitutor.reminder

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasTestTag
import cn.pririvo.aitutor.navigation.appComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.exports.startWorkManager
import cn.pririvo.aitutor.navigation.activeWorkspace
import cn.pririvo.aitutor.navigation.launchLocalApp
import cn.pririvo.aitutor.navigation.localGraph
import cn.pririvo.aitutor.review.EXTRA_OPEN_TAB
import cn.pririvo.aitutor.review.TAB_REVIEW
import java.time.OffsetDateTime
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * With a knowledge point due, the local app shows the due prompt and schedules the daily
 * check; WorkManager runs the reminder worker, whose notification opens the review tab.
 */
@RunWith(AndroidJUnit4::class)
class ReviewReminderTest {
    @get:Rule
    val compose = appComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Robolectric's shadow of the system NotificationManager keeps each posted notification so the
     * tests can read them back.
     */
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** A wrong answer on one knowledge point ten days ago, so it is due again. */
    private fun dueWorkspace(graph: AppGraph): String {
        val workspace = activeWorkspace(graph)
        // Ten days before now, as ISO text; the same string is used for the envelope time and for
        // submittedAt.
        val at = OffsetDateTime.now().minusDays(10).toString()
        val evidence = RecordEnvelope(RecordRef("knowledge-evidence", "e1", 1), workspace, "t1", at, buildJsonObject {
            put("knowledgeId", "k.math.fractions")
            put("questionId", "q1")
            put("outcome", "ERROR")
            put("submittedAt", at)
        })
        // The record is written in one batch under the label "due-seed".
        graph.records.appendBatch(workspace, listOf(evidence), "due-seed")
        return workspace
    }

    @Test
    fun theScheduledCheckNotifiesAndItsTapOpensTheReviewTab() {
        val graph = localGraph()
        dueWorkspace(graph)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Started before launch, because the shell schedules the daily check when it opens.
        startWorkManager(app)
        val first = launchLocalApp()
        compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("shell-due-toast")).fetchSemanticsNodes().isNotEmpty() }
        // The shell scheduled the daily check; WorkManager runs ReviewReminderWorker on its own threads.
        compose.waitUntil(30_000) {
            // Each poll drains the main looper so anything queued on it runs before the
            // notifications are read.
            shadowOf(Looper.getMainLooper()).idle()
            notifications.allNotifications.isNotEmpty()
        }
        // single() also fails if more than one notification was posted.
        val notice = notifications.allNotifications.single()
        // The title is formatted with n = "1", which matches the single seeded knowledge point.
        assertEquals(graph.uiCopy.format("notify.reminder.title", "n" to "1"), notice.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(notice.contentIntent).savedIntent
        assertEquals(TAB_REVIEW, tap.getStringExtra(EXTRA_OPEN_TAB))

        // The first activity is torn down before the relaunch, so the selected tab comes from the
        // tap's intent and not from the running screen.
        first.pause().stop().destroy()
        launchLocalApp(tap)
        compose.onNodeWithTag("tab-review").assertIsSelected()
    }

    @Test
    fun aSwitchedOffReminderCountsWhatIsDueButPostsNothing() {
        val graph = localGraph()
        val workspace = dueWorkspace(graph)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With the reminder off, notifyIfDue still returns 1 but posts nothing; once it is on
        // again, the same call posts exactly one notification.
        graph.reminder.setEnabled(false)
        assertEquals(1, graph.reminder.notifyIfDue(workspace))
        assertTrue(notifications.allNotifications.isEmpty())
        graph.reminder.setEnabled(true)
        assertEquals(1, graph.reminder.notifyIfDue(workspace))
        assertEquals(1, notifications.allNotifications.size)
    }
}
