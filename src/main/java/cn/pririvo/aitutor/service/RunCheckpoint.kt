/*
 * Persisted run state; cursor holds the last accepted event sequence for runId.
 */
package cn.pririvo.aitutor.service

data class RunCheckpoint(
    val quoteId: String = "",
    val key: String = "",
    val runId: String = "",
    val cursor: Long = 0,
    val intent: String = "",
)
