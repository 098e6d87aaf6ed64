package cn.pririvo.aitutor.learning

import android.util.Log
import androidx.lifecycle.ViewModel
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.exports.ExportMode
import cn.pririvo.aitutor.core.tutoring.LearningCatalog
import cn.pririvo.aitutor.core.tutoring.SubjectResolver
import cn.pririvo.aitutor.core.tutoring.TaskMetadataWriter
import cn.pririvo.aitutor.skill.api.Stage
import cn.pririvo.aitutor.skill.api.TaskKey
import cn.pririvo.aitutor.skill.packages.TeachingBundle
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class LearningViewModel(
    val graph: AppGraph,
    val workspaceId: String,
) : ViewModel() {
    internal var selected: String? = null
    internal var parent: String? = null
    private var loadedTeaching: Pair<String, TeachingBundle>? = null

    fun exportComplete(): Boolean = action {
        val completion = graph.records.records(workspaceId).toList()
            .filter { it.taskId == selected && it.ref.kind == "completion" }
            .maxByOrNull { it.createdAt }
        // 没有完成记录时改为导出进度。
        if (completion == null) {
            exportProgress()
            return@action
        }
        val snapshot = graph.snapshots.build(
            workspaceId,
            requireNotNull(selected),
            completion.ref,
            ExportMode.COMPLETE,
        )
        graph.exportScheduler.enqueue(workspaceId, snapshot.id)
    }

    fun retryExport(snapshotId: String): Boolean = action {
        // An id absent from the current export list fails here, so nothing is enqueued.
        require(state.value.exports.any { it.snapshotId == snapshotId })
        graph.exportScheduler.enqueue(workspaceId, snapshotId)
    }

    // 任务已有老师回复时，写入学科、标题和年级元数据。
    internal fun writeTaskMetadata() {
        val taskId = selected ?: return
        try {
            val records = graph.records.records(workspaceId).toList()
            if (records.none { it.ref.kind == "task" && it.ref.id == taskId }) return
            val taskRecords = records.filter { it.taskId == taskId }
            if (taskRecords.none {
                    it.ref.kind == "message" && it.payload["role"] == JsonPrimitive("teacher")
                }) return
            val exercises = records.filter {
                it.ref.kind == "practice-item" && it.payload["parentTaskId"] == JsonPrimitive(taskId)
            }
            val knowledge = records.filter {
                it.ref.kind == "knowledge-evidence" && it.taskId == taskId
            }
            val grade = graph.profiles.currentGrade(workspaceId)
            // At least one task record exists here because of the check above; a duplicate throws
            // and is logged below.
            val task = records.single { it.ref.kind == "task" && it.ref.id == taskId }
            val binding = task.payload["teacherBinding"] as? JsonObject
            // An explicit teacher binding wins; otherwise the subject is inferred, and a failed
            // inference leaves it null instead of skipping the write.
            val subjectId = binding?.get("subjectId")?.jsonPrimitive?.contentOrNull
                ?: runCatching {
                    subjectFor(knowledgeIds(taskRecords, exercises, knowledge), grade.stage, taskId)
                }.getOrNull()
            TaskMetadataWriter.save(
                graph.records,
                workspaceId,
                taskId,
                subjectId = subjectId,
                title = taskRecords.taskTitleOf(),
                stage = grade.stage,
                grade = grade.grade,
            )
        } catch (failure: CancellationException) {
            // Rethrown so that coroutine cancellation is not swallowed and logged as a metadata
            // failure by the generic catch below.
            throw failure
        } catch (failure: Exception) {
            Log.w("TaskMetadata", "任务元数据未写入：$taskId", failure)
        }
    }

    private fun subjectFor(knowledgeIds: List<String>, stage: Stage, taskId: String): String? =
        knowledgeIds.subjectCandidates().mapNotNull { concept ->
            runCatching {
                SubjectResolver.resolve(concept, stage, teachingBundle(taskId))
            }.getOrNull()
        }.distinct().singleOrNull()

    private fun teachingBundle(taskId: String): TeachingBundle {
        // Caches a single bundle keyed by task id; selecting another task reloads and replaces it.
        loadedTeaching?.takeIf { it.first == taskId }?.let { return it.second }
        val bundle = graph.skills.teaching(
            TaskKey(workspaceId, taskId),
            graph.teachingKeys,
            graph.updateCapabilities,
        )
        loadedTeaching = taskId to bundle
        return bundle
    }

    private fun knowledgePoints(ids: List<String>): List<KnowledgePoint> = if (ids.isEmpty()) emptyList() else {
        val catalog = runCatching {
            // Falls back to parent when the selected id has no current task record; with neither,
            // no catalog is used.
            val taskId = selected
                ?.takeIf { graph.records.current(workspaceId, "task", it) != null }
                ?: parent
                ?: return@runCatching emptyMap()
            val stage = graph.profiles.currentGrade(workspaceId).stage
            val subjectId = subjectFor(ids, stage, taskId)
            if (subjectId == null) emptyMap() else LearningCatalog(teachingBundle(taskId), stage).concepts(subjectId)
        }.getOrNull() ?: emptyMap()
        // Ids missing from the catalog, or all ids when the lookup failed, show the raw id as
        // their name.
        ids.map { KnowledgePoint(it, catalog[it] ?: it) }
    }
}
