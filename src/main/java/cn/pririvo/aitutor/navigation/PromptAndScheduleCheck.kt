/*
 * Reads the workspace's due prompt, possibly null, and returns it unchanged after scheduling the
 * daily check.
 */
package cn.pririvo.aitutor.navigation

import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.review.DuePrompt

/** 读取到期复习提示并安排每日检查，不发送系统通知。 */
internal suspend fun promptAndScheduleCheck(graph: AppGraph, ws: String): DuePrompt? =
    graph.reminder.promptFor(ws).also {
        graph.reminder.scheduleDailyCheck(ws)
    }
