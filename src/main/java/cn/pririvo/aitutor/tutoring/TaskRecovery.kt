package cn.pririvo.aitutor.tutoring

import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.core.tutoring.TeachingCoordinator
import cn.pririvo.aitutor.core.tutoring.TurnResult

/** Replay recoverable flow starts only after learning-record recovery succeeds. */
class TaskRecovery(private val records: StudyRepository, private val coordinator: (String) -> TeachingCoordinator) {
    /** Recover every task with a flow in one workspace. */
    suspend fun recover(workspaceId: String): Map<String, TurnResult> {
        val report = records.recover(workspaceId)
        // An IllegalStateException here means no flow is replayed over a partially recovered
        // record store.
        check(report.failures.isEmpty()) { "Learning record recovery requires attention" }
        // The task ids are collected in full before any replay starts. The coordinator factory is
        // then called once per task.
        return records.records(workspaceId)
            .filter { it.ref.kind == "task" && it.payload.containsKey("flowId") }
            .map { it.ref.id }
            .toList()
            .associateWith { coordinator(workspaceId).recover(it) }
    }
}
