/*
 * Collects the records the graph's record store yields for one workspace into a list.
 */
package cn.pririvo.aitutor.practice

import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.records.RecordEnvelope

suspend fun loadSubmissionRecords(graph: AppGraph, workspaceId: String): List<RecordEnvelope> {
    return graph.records.records(workspaceId).toList()
}
