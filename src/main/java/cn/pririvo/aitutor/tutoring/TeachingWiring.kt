/*
 * Assembles a TeachingCoordinator and routes its turn-path log through a tag-and-line writer.
 * turnLogSink fixes the tag, so the coordinator supplies only the line text. The default writer
 * sends lines to Logcat, and callers can pass another write to capture them instead. Arguments
 * reach the constructor by position, so their order must keep matching its parameter order.
 */
package cn.pririvo.aitutor.tutoring

import android.util.Log

import cn.pririvo.aitutor.core.exports.ExportScheduler
import cn.pririvo.aitutor.core.exports.SnapshotBuilder
import cn.pririvo.aitutor.core.materials.MaterialPort
import cn.pririvo.aitutor.core.models.ModelConfig
import cn.pririvo.aitutor.core.models.ModelGateway
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.core.tutoring.AnswerVerifier
import cn.pririvo.aitutor.core.tutoring.TeachingCoordinator
import cn.pririvo.aitutor.core.tutoring.TouchTurnLog
import cn.pririvo.aitutor.skill.packages.SkillStore
import cn.pririvo.aitutor.skill.packages.TrustedKeys
import cn.pririvo.aitutor.skill.tools.ToolExecutor

/**
 * Every line from turnLogSink is written under this one tag, whatever the line says.
 */
const val TURN_LOG_TAG = "aitutor.turn"

/** Turn-path log sink writing each line under [TURN_LOG_TAG]. */
fun turnLogSink(write: (tag: String, line: String) -> Unit = ::logcatWrite): TouchTurnLog =
    TouchTurnLog { line -> write(TURN_LOG_TAG, line) }

private fun logcatWrite(tag: String, line: String) {
    // Writes at warning level and drops the int that Log.w returns.
    Log.w(tag, line)
}

/** Assembles the tutoring coordinator from shell-provided dependencies. */
fun teachingCoordinator(
    workspaceId: String,
    records: StudyRepository,
    skills: SkillStore,
    keys: TrustedKeys,
    tools: ToolExecutor,
    gateway: ModelGateway,
    config: () -> ModelConfig,
    materials: MaterialPort,
    snapshots: SnapshotBuilder,
    exports: ExportScheduler,
    verifier: AnswerVerifier,
    modelAvailable: () -> Boolean,
    write: (tag: String, line: String) -> Unit = ::logcatWrite
): TeachingCoordinator = TeachingCoordinator(
    workspaceId, records, skills, keys, tools, gateway, config,
    materials, snapshots, exports, verifier, modelAvailable, turnLogSink(write)
)
