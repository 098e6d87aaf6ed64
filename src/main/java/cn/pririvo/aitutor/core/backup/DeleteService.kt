/*
 * Deletes chosen study records from a workspace in two steps. preview builds a DeletePlan listing
 * the selected refs, conflicting records, affected commit and asset files, and a workspace
 * fingerprint. execute re-runs preview under the backup stage lock and refuses a plan that differs
 * or has conflicts. It then builds a replacement workspace in a staging directory holding only
 * kept records, retained assets and other top-level entries, and swaps it in by atomic moves under
 * the store lock. The rebuild callback runs after the swap while a maintenance-rebuild marker file
 * exists.
 */
package cn.pririvo.aitutor.core.backup

import cn.pririvo.aitutor.core.records.AssetStore
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StoreIO
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.skill.packages.SafeArchive
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * rebuild receives the workspace id once the new workspace is in place; the default does nothing.
 */
class DeleteService(
    private val root: Path,
    private val rebuild: (String) -> Unit = {},
) {
    private val repo = StudyRepository(root)
    private val io = StoreIO(root)

    // Fails unless recovery leaves no pending writes or failures, and rejects any requested
    // profile ref.
    fun preview(workspaceId: String, refs: List<RecordRef>): DeletePlan {
        BackupStages(root).recover()
        require(repo.recover(workspaceId).let { it.pending == 0 && it.failures.isEmpty() }) {
            "Resolve pending writes before deletion"
        }
        val all = repo.records(workspaceId, false).toList()
        require(refs.none { it.kind == "profile" }) { "Profiles cannot be scope-deleted" }
        val selected = ArchiveLinks.selection(all, refs, false)
            .filterNot { it.ref.kind == "profile" }
        // Task scope is the taskId of each requested record plus the id of each requested task
        // record. A request for a note whose taskId is T puts T in scope, so other selected
        // records of T are not conflicts.
        val tasks = all.filter { rec -> refs.any { it.kind == rec.ref.kind && it.id == rec.ref.id } }
            .flatMap { listOfNotNull(it.taskId, it.ref.id.takeIf { id -> it.ref.kind == "task" }) }.toSet()
        val assets = selected.flatMap { ArchiveLinks.assets(it.payload) }.toSet()
        val requestedRefs = selected.map { it.ref }
        // Refs that selected payloads point to but that are not selected themselves; every record
        // with such a ref becomes a conflict.
        val includedRefs = selected.flatMap { ArchiveLinks.references(it.payload) }
            .filterNot { it.kind == "profile" || it in requestedRefs }.toSet()
        // Records that are referenced by the selection, share its assets, or belong to a task outside it
        val conflicts = all.filter { rec ->
            rec.ref in includedRefs ||
                (rec.ref !in requestedRefs && ArchiveLinks.assets(rec.payload).any { it in assets }) ||
                (rec in selected && rec.taskId?.let { it !in tasks } == true)
        }.map { it.ref }.distinct()
        val ws = io.workspace(workspaceId)
        val names = selected.map { StoreIO.recordName(it.ref) }.toSet()
        // Commit files whose name matches a selected record's name, as workspace-relative paths
        // with forward slashes.
        val commitEntries = BackupService.regularFiles(ws.resolve("commits"))
            .filter { it.fileName.toString() in names }
            .map { ws.relativize(it).toString().replace('\\', '/') }
        // Listed files are the commit entries, then content and asset.json for each selected
        // asset.
        return DeletePlan(
            workspaceId,
            selected.map { it.ref },
            conflicts,
            commitEntries + assets.flatMap { listOf("assets/$it/content", "assets/$it/asset.json") },
            refs,
            fingerprint(ws),
        )
    }

    fun execute(plan: DeletePlan): DeleteReceipt = BackupStages(root).locked {
        // Comparing the whole recomputed plan rejects any change in selection, conflicts, file
        // lists or fingerprint since the plan was made.
        require(preview(plan.workspaceId, plan.requested) == plan) { "Delete preview is stale or modified" }
        require(plan.sharedConflicts.isEmpty()) {
            "Shared records require an explicitly expanded preview or cancellation"
        }
        val all = repo.records(plan.workspaceId, false).toList()
        val keep = all.filterNot { it.ref in plan.affectedRefs }
        val deleted = all.filter { it.ref in plan.affectedRefs }
        // Only assets used by deleted records and by no kept record are dropped.
        val assets = deleted.flatMap { ArchiveLinks.assets(it.payload) }.toSet() -
            keep.flatMap { ArchiveLinks.assets(it.payload) }.toSet()
        val build = BackupStages(root).create(".delete-build-")
        try {
            val outWorkspace = build.resolve("workspaces/${plan.workspaceId}")
            BackupService.write(outWorkspace.resolve("workspace.json"), io.read(io.workspace(plan.workspaceId).resolve("workspace.json")))
            StudyRepository(build).appendBatch(plan.workspaceId, keep, "after-scope-delete")
            val source = io.workspace(plan.workspaceId)
            // Asset directories that are not dropped are copied over; a dot-prefixed name aborts
            // the delete.
            io.children(source.resolve("assets")).filterNot { it.fileName.toString() in assets }.forEach { dir ->
                require(!dir.fileName.toString().startsWith(".")) { "Unfinished asset import; retry after recovery" }
                val ref = AssetStore(root).resolve(plan.workspaceId, dir.fileName.toString())
                BackupService.write(outWorkspace.resolve("assets/${ref.id}/asset.json"), io.read(dir.resolve("asset.json")))
                Files.copy(dir.resolve("content"), outWorkspace.resolve("assets/${ref.id}/content"))
            }
            // Remaining top-level entries are copied recursively. commits are rewritten by
            // appendBatch above, while journals and staging are not carried over.
            io.children(source).filterNot { it.fileName.toString() in setOf("workspace.json", "commits", "journals", "staging", "assets") }
                .forEach { top -> Files.walk(top).use { paths -> paths.forEach { copyEntry(outWorkspace, source, it) } } }
            BackupService.write(outWorkspace.resolve("maintenance-rebuild.json"), """{"reason":"scope-delete"}""".toByteArray())
            io.locked {
                // Rechecked under the store lock so a write landing after preview stops the swap.
                require(fingerprint(source) == plan.fingerprint) { "Records changed after preview" }
                val old = source.resolveSibling(".delete-${plan.workspaceId}")
                // A leftover sibling from an earlier run must be cleared before another swap.
                require(!Files.exists(old)) { "Deletion recovery pending" }
                Files.move(source, old, StandardCopyOption.ATOMIC_MOVE)
                // If installing the new workspace fails, the old one is moved back before
                // rethrowing.
                try { Files.move(outWorkspace, source, StandardCopyOption.ATOMIC_MOVE) }
                catch (e: Exception) { Files.move(old, source, StandardCopyOption.ATOMIC_MOVE); throw e }
                SafeArchive.discard(old)
            }
            rebuild(plan.workspaceId)
            // The marker is removed only after rebuild returns, so it stays if rebuild throws.
            Files.deleteIfExists(io.workspace(plan.workspaceId).resolve("maintenance-rebuild.json"))
            DeleteReceipt(plan.affectedRefs)
        } finally {
            // The staging directory is discarded on success and failure alike.
            BackupStages(root).discard(build)
        }
    }

    private fun copyEntry(outWorkspace: Path, source: Path, file: Path) {
        io.guard(file)
        val target = outWorkspace.resolve(source.relativize(file))
        if (Files.isDirectory(file)) Files.createDirectories(target)
        else { Files.createDirectories(target.parent); Files.copy(file, target) }
    }

    private fun fingerprint(ws: Path): String = BackupService.regularFiles(ws).map { file ->
        io.guard(file)
        "${ws.relativize(file)}:${BackupService.hash(file)}"
    }.joinToString("\n").toByteArray().let { StoreIO.digest(it) }
}
