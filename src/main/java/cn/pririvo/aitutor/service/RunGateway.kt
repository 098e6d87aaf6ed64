/*
 * Abstracts run creation; RunCoordinator passes a per-quote key that it reuses across retries.
 */
package cn.pririvo.aitutor.service

interface RunGateway {
    fun createRun(quoteId: String, key: String): RunInfo
}
