package cn.pririvo.aitutor.navigation

import cn.pririvo.aitutor.review.ReviewReminder

/** 读取通知设置与调度的诊断信息。 */
internal suspend fun diagnosticFor(reminder: ReviewReminder, workspaceId: String): String =
    reminder.diagnostic(workspaceId)
