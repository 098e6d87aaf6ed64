/*
 * Passes the graph's legacy records straight through, in the caller's coroutine context.
 */
package cn.pririvo.aitutor.service

internal suspend fun loadLegacyRecords(graph: ServiceGraph): List<LegacyRecord> {
    return graph.legacy.records()
}
