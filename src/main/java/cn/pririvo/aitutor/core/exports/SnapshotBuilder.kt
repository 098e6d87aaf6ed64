/*
 * Builds a transcript snapshot of every record tied to one pinned task's question, seals it with a
 * content fingerprint and stores it as an export-snapshot record; load reads one back and checks
 * it again. build limits the workspace's records to a cutoff time, picks those tied to the
 * question, keeps the latest revisions, checks pinned profiles and skills, gathers asset ids and
 * derives a header through headerFor. fingerprint hashes the snapshot's JSON with id and
 * fingerprint still blank. build therefore fingerprints before filling those fields, and load
 * blanks them again before comparing. Reads and the final write all go through the
 * StudyRepository.
 */
package cn.pririvo.aitutor.core.exports

import cn.pririvo.aitutor.core.backup.BackupService
import cn.pririvo.aitutor.core.library.CorrectionState
import cn.pririvo.aitutor.core.records.AssetStore
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StoreIO
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.core.records.isAvailableMessage
import java.time.OffsetDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class SnapshotBuilder(private val records: StudyRepository, private val assets: AssetStore) {
    fun build(
        workspaceId: String,
        taskId: String,
        cutoff: RecordRef? = null,
        mode: ExportMode,
    ): TranscriptSnapshot {
        // A given cutoff must match the ref of one of these records, or build throws before any
        // filtering.
        val recordsInWorkspace = records.records(workspaceId, false).toList()
        val cutoffEnvelope = cutoff?.let { ref ->
            recordsInWorkspace.firstOrNull { it.ref == ref } ?: throw IllegalArgumentException("Unknown cutoff")
        }
        // A null cutoffTime means there is no time bound, so the filter below keeps every record.
        val cutoffTime = cutoffEnvelope?.let { OffsetDateTime.parse(it.createdAt).toInstant() }
        // A message only counts from the later of its creation and the moment it was viewed.
        val bounded = recordsInWorkspace.filter { record ->
            val created = OffsetDateTime.parse(record.createdAt).toInstant()
            val viewed = if (record.ref.kind == "message") {
                record.payload["viewedAt"]?.jsonPrimitive?.contentOrNull?.let { OffsetDateTime.parse(it).toInstant() }
            } else {
                null
            }
            // Non-message records use their creation time alone. Example: a message created 10:00
            // and viewed 10:05 with a 10:03 cutoff is dropped, because visibleAt is 10:05.
            val visibleAt = maxOf(created, viewed ?: created)
            cutoffTime == null || visibleAt <= cutoffTime
        }
        // Keeps one record per task id, the highest revision that survived the cutoff, so
        // revisions 1 and 3 of a task yield revision 3.
        val latestTask = bounded.filter { it.ref.kind == "task" }.groupBy { it.ref.id }.map { it.value.maxBy { record -> record.ref.revision } }
        val task = latestTask.firstOrNull { it.ref.id == taskId } ?: throw IllegalArgumentException("Missing pinned task")
        val questionId = requireNotNull(task.payload["questionId"]?.jsonPrimitive?.contentOrNull)
        // These tasks include the pinned task itself plus every other latest task that names the
        // same questionId.
        val continuationTasks = latestTask.filter { it.payload["questionId"]?.jsonPrimitive?.contentOrNull == questionId }
        val questionTaskIds = continuationTasks.map { it.ref.id }.toSet()
        // Keeps records tied to the question, then applies per-kind rules. Submissions and
        // questions need confirmed true. Practice items need a question task and displayed true.
        // Completions need a question task. Messages must pass isAvailableMessage. All other
        // kinds, tasks included, are dropped. Survivors are deduplicated and sorted by creation
        // time, then kind, id and revision.
        val entries = bounded.filter { record ->
            val ids = record.payload["questionIds"]?.jsonArray?.map { it.jsonPrimitive.content }
            val recordQuestion = record.payload["questionId"]?.jsonPrimitive?.contentOrNull
            // A questionIds array takes precedence. A record whose array omits this question is
            // excluded even when its task belongs to the question.
            when {
                ids != null -> ids.contains(questionId)
                recordQuestion != null -> recordQuestion == questionId
                else -> questionTaskIds.contains(record.taskId)
            }
        }.mapNotNull { record ->
                when (record.ref.kind) {
                    "submission", "question" -> record.takeIf { it.payload["confirmed"]?.jsonPrimitive?.booleanOrNull == true }
                    "practice-item" -> if (questionTaskIds.contains(record.taskId) && record.payload["displayed"]?.jsonPrimitive?.booleanOrNull == true) record else null
                    "completion" -> if (questionTaskIds.contains(record.taskId)) record else null
                    "message" -> record.takeIf { it.isAvailableMessage() }
                    else -> null
                }
            }
            // Messages are grouped by id and content, ignoring delivery state; other records by their ref.
            .groupBy { if (it.ref.kind == "message") it.ref.id to JsonObject(it.payload - setOf("displayed", "delivered", "viewedAt")) else it.ref }
            .map { grouped -> grouped.value.maxBy { it.ref.revision } }
            .sortedWith(compareBy<RecordEnvelope>({ OffsetDateTime.parse(it.createdAt).toInstant() }, { it.ref.kind }, { it.ref.id }, { it.ref.revision }))
        // With no cutoff, the second check fails on its null kind, so a complete export always
        // needs a completion cutoff that is itself among the entries.
        if (mode == ExportMode.COMPLETE) {
            val affected = CorrectionState.affected(recordsInWorkspace)
            require(cutoffEnvelope?.ref !in affected) {
                "This completion is historical after a correction; complete a new verified version first"
            }
            require(cutoffEnvelope?.ref?.kind == "completion" && cutoffEnvelope in entries) {
                "Complete export requires its actual completion cutoff"
            }
        }
        // This check also guarantees that entries.last() below has an element.
        if (entries.isEmpty()) throw IllegalArgumentException("No displayed transcript")
        // Every continuation task must carry a profileRef. Tasks sharing one profile collapse to a
        // single ref.
        val profiles = continuationTasks.map {
            Json.decodeFromJsonElement<RecordRef>(it.payload["profileRef"] ?: throw IllegalArgumentException("Missing pinned profile"))
        }.distinct()
        profiles.forEach {
            require(it.kind == "profile")
            // Only the read is made here; its result is not kept.
            records.read(workspaceId, it)
        }
        val pinnedSkills = continuationTasks.map {
            (it.payload["skillRef"] ?: throw IllegalArgumentException("Missing pinned skill")).jsonObject
        }.distinct()
        // Each skill needs a non-blank id and version and a sha256 of exactly 64 lowercase hex
        // characters. A missing sha256 becomes an empty string and fails.
        pinnedSkills.forEach { skill ->
            require(
                skill["id"]?.jsonPrimitive?.contentOrNull?.isNotBlank() == true &&
                    skill["version"]?.jsonPrimitive?.contentOrNull?.isNotBlank() == true &&
                    (skill["sha256"]?.jsonPrimitive?.contentOrNull ?: "").matches(Regex("[0-9a-f]{64}"))
            )
        }
        // Walks the blocks, stem and pages of each entry recursively. It takes every assetId, and
        // the id of any object holding both sha256 and relativePath. The set is sorted before
        // resolving, so the asset order is stable.
        val assetIds = entries.flatMap { entry ->
            val ids = mutableSetOf<String>()
            fun collect(element: JsonElement) {
                when (element) {
                    is JsonObject -> {
                        element["assetId"]?.jsonPrimitive?.contentOrNull?.let(ids::add)
                        if (element.containsKey("sha256") && element.containsKey("relativePath")) {
                            element["id"]?.jsonPrimitive?.contentOrNull?.let(ids::add)
                        }
                        element.values.forEach(::collect)
                    }
                    is JsonArray -> element.forEach(::collect)
                    else -> Unit
                }
            }
            listOf("blocks", "stem", "pages").forEach { entry.payload[it]?.let(::collect) }
            ids
        }.toSet().sorted().map { assets.resolve(workspaceId, it) }
        // The flag is true only when questionIds is an array with more than one element.
        val entryRecords = entries.map { SnapshotEntry(it, it.payload["questionIds"] is JsonArray && it.payload.getValue("questionIds").jsonArray.size > 1) }
        // Without a cutoff, the header takes the last sorted entry as its cutoff.
        val header = headerFor(workspaceId, task, cutoffEnvelope ?: entries.last())
        // id and fingerprint stay empty here, because that is the shape fingerprint hashes and
        // load rebuilds.
        val snapshot = TranscriptSnapshot("", workspaceId, taskId, questionId, mode, entries.map { it.ref }, entryRecords, assetIds, profiles, pinnedSkills, "", header)
        val fingerprint = fingerprint(snapshot)
        val sealed = snapshot.copy(id = fingerprint, fingerprint = fingerprint)
        // The revision is fixed at 1, which is the revision load reads. Identical content yields
        // the same id.
        val snapshotRef = RecordRef("export-snapshot", sealed.id, 1)
        records.appendBatch(
            workspaceId,
            listOf(RecordEnvelope(snapshotRef, workspaceId, taskId, entries.last().createdAt, Json.encodeToJsonElement(TranscriptSnapshot.serializer(), sealed).jsonObject)),
            "snapshot-${sealed.id}",
        )
        return sealed
    }

    /**
     * Every check throws IllegalArgumentException on mismatch. The checks cover ids and workspace,
     * the recomputed fingerprint, the order of entry refs, each stored entry against the
     * repository's current record and a header rebuilt from its task and cutoff.
     */
    fun load(workspaceId: String, snapshotId: String): TranscriptSnapshot {
        val envelope = records.read(workspaceId, RecordRef("export-snapshot", snapshotId, 1))
        val snapshot = Json.decodeFromJsonElement<TranscriptSnapshot>(envelope.payload)
        require(snapshot.workspaceId == workspaceId && snapshot.id == snapshotId && snapshot.fingerprint == snapshotId)
        require(fingerprint(snapshot.copy(id = "", fingerprint = "")) == snapshotId) { "Snapshot fingerprint mismatch" }
        require(snapshot.entries.map { it.record.ref } == snapshot.recordRefs)
        snapshot.entries.forEach { require(records.read(workspaceId, it.record.ref) == it.record) }
        snapshot.header?.let { require(it == headerFor(workspaceId, records.read(workspaceId, it.taskRef), records.read(workspaceId, it.cutoffRef))) { "Header provenance mismatch" } }
        return snapshot
    }

    /**
     * The subject falls back to an empty string. Title and questionNumber become null when missing
     * or blank.
     */
    private fun headerFor(ws: String, task: RecordEnvelope, cutoff: RecordEnvelope): SnapshotHeader {
        require(task.ref.kind == "task")
        val profile = records.read(ws, Json.decodeFromJsonElement<RecordRef>(requireNotNull(task.payload["profileRef"])))
        require(profile.ref.kind == "profile")
        fun text(record: RecordEnvelope, name: String) = record.payload[name]?.jsonPrimitive?.contentOrNull?.takeIf(String::isNotBlank)
        return SnapshotHeader(task.ref, cutoff.ref, profile.payload["subject"]?.jsonPrimitive?.contentOrNull ?: "", text(task, "title"), text(task, "questionNumber"), cutoff.createdAt)
    }

    private fun fingerprint(snapshot: TranscriptSnapshot): String {
        // restoredFromWorkspaceId is never hashed itself. When set, it instead rebases the JSON
        // through BackupService.rebase with the snapshot's workspace id.
        var value = JsonObject(StoreIO.json.encodeToJsonElement(TranscriptSnapshot.serializer(), snapshot).jsonObject - "restoredFromWorkspaceId")
        snapshot.restoredFromWorkspaceId?.let { value = BackupService.rebase(value, snapshot.workspaceId, it).jsonObject }
        // Dropping a null header removes any difference between an explicit null and an absent
        // key.
        if (snapshot.header == null) value = JsonObject(value - "header")
        // The digest is taken over the canonical string's UTF-8 bytes, so it does not depend on
        // key order.
        return StoreIO.digest(StoreIO.canonical(value).toByteArray(Charsets.UTF_8))
    }
}
