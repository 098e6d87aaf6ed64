/*
 * Contract for queuing an export of one snapshot within a workspace; enqueue returns a String
 * defined by each implementation.
 */
package cn.pririvo.aitutor.core.exports

interface ExportScheduler {
    fun enqueue(workspaceId: String, snapshotId: String): String
}
