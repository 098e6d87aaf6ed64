/*
 * Passes one workspace's due count straight through from the reminder.
 */
package cn.pririvo.aitutor.navigation

import cn.pririvo.aitutor.AppGraph

internal suspend fun dueCountFor(graph: AppGraph, ws: String): Int =
    graph.reminder.dueCount(ws)
