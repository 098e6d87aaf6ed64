package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.skill.api.Stage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * subjectId may be null; the grade is not range-checked here.
 */
data class TaskMetadata(
    val subjectId: String?,
    val title: String,
    val stage: Stage,
    val grade: Int,
)

private const val TASK_METADATA_KIND = "task-metadata"

// Per-workspace lock shared by every save: the read-current-revision → dedup → revision bump
// → append sequence must be atomic.
internal val saveLocks = ConcurrentHashMap<String, ReentrantLock>()

/**
 * 会话元数据（显示用 [TaskMetadata]）的读取——存储形状（kind/payload 字段名）
 * 只住在持久化边界。
 */
fun taskMetadataOf(
    taskId: String,
    records: StudyRepository,
    workspaceId: String,
): TaskMetadata? = parseMetadata(currentMetadata(taskId, records.records(workspaceId)))

/** Same, over an already-loaded snapshot. */
fun taskMetadataOf(
    taskId: String,
    snapshot: Sequence<RecordEnvelope>,
): TaskMetadata? = parseMetadata(currentMetadata(taskId, snapshot))

// The metadata record of the task, or null when there is none or more than one.
internal fun currentMetadata(
    taskId: String,
    snapshot: Sequence<RecordEnvelope>,
): RecordEnvelope? = snapshot.singleOrNull { it.ref.kind == TASK_METADATA_KIND && it.ref.id == taskId }

/**
 * Returns null when stage, grade or title is missing or of the wrong JSON type, or when stage
 * matches no Stage entry name exactly. Only subjectId may be absent.
 */
private fun parseMetadata(record: RecordEnvelope?): TaskMetadata? {
    val payload = record?.payload ?: return null
    val stage =
        (payload["stage"] as? JsonPrimitive)?.contentOrNull
            ?.let { name -> Stage.entries.firstOrNull { it.name == name } }
            ?: return null
    val grade = (payload["grade"] as? JsonPrimitive)?.intOrNull ?: return null
    val title = (payload["title"] as? JsonPrimitive)?.contentOrNull ?: return null
    return TaskMetadata(
        subjectId = (payload["subjectId"] as? JsonPrimitive)?.contentOrNull,
        title = title,
        stage = stage,
        grade = grade,
    )
}

/**
 * Yields null for a missing key, a non-primitive value or a JSON null.
 */
internal fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/** Same, with the task id as receiver. */
@JvmName("taskMetadataOfTask")
fun String.taskMetadataOf(snapshot: Sequence<RecordEnvelope>): TaskMetadata? = taskMetadataOf(this, snapshot)
