/*
 * Implements reminders with WorkManager and system notifications: enqueueDailyCheck schedules a
 * one-time ReviewReminderWorker per workspace, and post shows a notification whose tap opens
 * MainActivity. post checks permitted first, so without notification permission nothing is shown.
 */
package cn.pririvo.aitutor.review

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import cn.pririvo.aitutor.MainActivity
import cn.pririvo.aitutor.copy.UiCopy

/**
 * 基于 WorkManager 的提醒后端：
 * - [post] 自建通知渠道（Android 8+ 必需）并以 [NotificationManagerCompat] 发通知；渠道名按当前文案取。
 * - [enqueueDailyCheck] 插一条 [ReviewReminderWorker] 的 unique work。
 */
class WorkManagerToggler(
    private val context: Context,
    private val copy: UiCopy,
) : ReminderToggler {

    /**
     * Below API 33 notifications need no runtime grant, so this is true; from API 33 it requires
     * POST_NOTIFICATIONS to be granted.
     */
    override fun permitted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Work is unique per workspace, and with KEEP a call made while work named
     * review-reminder-<id> is still pending or running is ignored, so repeated calls do not stack.
     */
    override fun enqueueDailyCheck(workspaceId: String) {
        val request = OneTimeWorkRequestBuilder<ReviewReminderWorker>()
            .setInputData(workDataOf(WORKSPACE_KEY to workspaceId))
            .addTag("review-reminder")
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            "review-reminder-$workspaceId",
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    override fun post(title: String, body: String) {
        // Without permission it returns quietly, with no error to the caller.
        if (!permitted()) return
        val manager = NotificationManagerCompat.from(context)
        // Recreating an existing channel keeps its importance but updates its name, so each post
        // applies the current copy.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                notificationChannelName(copy),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        // 点开通知进 REVIEW Tab。
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).putExtra(EXTRA_OPEN_TAB, TAB_REVIEW),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The fixed ID makes each post replace the previous reminder, and with request code 0 and
        // FLAG_UPDATE_CURRENT the single pending intent is reused with fresh extras.
        manager.notify(
            NOTIFICATION_ID,
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.applicationInfo.icon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(open)
                .build(),
        )
    }

    private companion object {
        const val CHANNEL_ID = "review-reminder"
        const val NOTIFICATION_ID = 1
        const val WORKSPACE_KEY = "workspaceId"
        const val NOTIFICATION_PERMISSION_API = 33
    }
}
