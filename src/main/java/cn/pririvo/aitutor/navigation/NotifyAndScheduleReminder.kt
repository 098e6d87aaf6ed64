/*
 * Runs the due-notification step, then reschedules the daily check for the same workspace.
 */
package cn.pririvo.aitutor.navigation

import cn.pririvo.aitutor.review.ReviewReminder

/** 到期时发送通知，并重新安排每日检查。 */
internal suspend fun notifyAndScheduleReminder(reminder: ReviewReminder, workspaceId: String) {
    reminder.notifyIfDue(workspaceId)
    reminder.scheduleDailyCheck(workspaceId, true)
}
