/*
 * Runs notify-and-reschedule on the IO dispatcher, then bumps a Compose counter to signal
 * completion.
 */
package cn.pririvo.aitutor.navigation

import androidx.compose.runtime.MutableState

import cn.pririvo.aitutor.review.ReviewReminder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 调度器上刷新通知，完成后递增修订号。 */
internal suspend fun refreshReminderRevision(
    reminder: ReviewReminder,
    workspaceId: String,
    revision: MutableState<Int>,
) {
    withContext(Dispatchers.IO) {
        notifyAndScheduleReminder(reminder, workspaceId)
    }
    // Reached only after the IO work finishes without throwing.
    revision.value = revision.value + 1
}
