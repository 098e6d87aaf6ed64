/*
 * Exports one workspace's records, assets and pinned signed skill packages as a ZIP with a hashed
 * manifest, and restores such a ZIP under a freshly generated workspace id. Export stages all
 * files in a temporary directory, checks pinned packages and size limits, then writes the manifest
 * and streams the sorted files into the ZIP. Restore goes through withArchive, which bounds and
 * extracts the upload under the BackupStages lock, and publish, which builds the workspace in a
 * staging tree and moves it into place atomically. Both directions use archivePins to find and
 * validate package-pinned records, and rebase rewrites workspace ids on restore.
 */
package cn.pririvo.aitutor.core.backup

import cn.pririvo.aitutor.core.queue.QuestionQueue
import cn.pririvo.aitutor.core.recognition.CapturePurpose
import cn.pririvo.aitutor.core.recognition.PhotoPage
import cn.pririvo.aitutor.core.recognition.RecognitionDraft
import cn.pririvo.aitutor.core.records.AssetRef
import cn.pririvo.aitutor.core.records.AssetStore
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StoreIO
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.skill.api.RuntimeCapabilities
import cn.pririvo.aitutor.skill.api.SkillRef
import cn.pririvo.aitutor.skill.api.TaskKey
import cn.pririvo.aitutor.skill.packages.BundleRejected
import cn.pririvo.aitutor.skill.packages.BundleVerifier
import cn.pririvo.aitutor.skill.packages.SafeArchive
import cn.pririvo.aitutor.skill.packages.SkillStore
import cn.pririvo.aitutor.skill.packages.TeachingBundleLoader
import cn.pririvo.aitutor.skill.packages.TrustedKeys
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Versioned ZIP export and staged restore into a newly allocated workspace.
 */
class BackupService(
    private val root: Path,
    private val skillStore: SkillStore? = null,
    private val keys: TrustedKeys? = null,
    private val caps: RuntimeCapabilities? = null,
    private val rebuild: (String) -> Unit = {},
    private val faults: ImportFaults = ImportFaults {},
) {
    // io and repo work on the live root: io lists live assets during export and guards the final
    // move in publish, while restore writes its data through StudyRepository and AssetStore
    // instances pointed at a staging directory.
    private val io = StoreIO(root)
    private val repo = StudyRepository(root)

    // BackupStages recovery runs once when the service is built, before any export or restore
    // creates a staging directory.
    init {
        BackupStages(root).recover()
    }

    /** Writes a ZIP archive of a workspace; null refs export the entire workspace. */
    fun export(
        workspaceId: String,
        target: OutputStream,
        refs: List<RecordRef>? = null,
    ): BackupReceipt = BackupStages(root).locked {
        // Recovery is repeated while the lock is held, before the .backup- staging directory is
        // created; the finally block at the end discards that directory whether export succeeds or
        // throws.
        BackupStages(root).recoverLocked()
        val tmp = BackupStages(root).create(".backup-")
        try {
        val all = repo.records(workspaceId, false).toList()
        // With explicit refs, ArchiveLinks.selection expands them into the records to archive;
        // with null refs every record of the workspace is archived.
        val closure = if (refs != null) ArchiveLinks.selection(all, refs, true) else all
        // every archive carries the workspace profile.
        require(closure.any { it.ref.kind == "profile" })
        // Each record is stored as canonical UTF-8 JSON named by StoreIO.recordName; restore
        // accepts only names of 64 lowercase hex characters followed by .json.
        for (record in closure) write(tmp.resolve("records/${StoreIO.recordName(record.ref)}"),
            StoreIO.canonical(StoreIO.json.encodeToJsonElement(
                RecordEnvelope.serializer(), record)).toByteArray(Charsets.UTF_8))
        val assets = AssetStore(root)
        // A full export takes every entry of the assets directory whose name does not start with a
        // dot; a selective export takes only the asset ids ArchiveLinks finds in the chosen
        // payloads.
        val selected = if (refs == null) io.children(io.workspace(workspaceId).resolve("assets"))
                .filter { !it.fileName.toString().startsWith(".") }.map { it.fileName.toString() }.toSet()
            else closure.flatMap { ArchiveLinks.assets(it.payload) }.toSet()
        for (id in selected) {
            // The AssetRef written as asset.json is checked on restore: its relativePath must be
            // assets/<id>/content and its sha256 must match the copied content.
            val ref = assets.resolve(workspaceId, id)
            write(tmp.resolve("assets/$id/asset.json"), StoreIO.canonical(
                StoreIO.json.encodeToJsonElement(AssetRef.serializer(), ref))
                .toByteArray(Charsets.UTF_8))
            java.nio.file.Files.createDirectories(tmp.resolve("assets/$id"))
            assets.open(workspaceId, id).use { input -> java.nio.file.Files.newOutputStream(
                tmp.resolve("assets/$id/content")).use { input.copyTo(it) } }
        }
        // Pins come from the archived records themselves, so a package is exported only when some
        // record in the closure is pinned to it.
        val pins = archivePins(closure)
        val pinnedSkills = pins.map { it.skill }.distinct()
        // an archived-skill asset is reused only for the exact pinned ref;
        // otherwise the package comes from the skill store.
        for (pinned in pinnedSkills) {
            // An archived-skill record with an equal skillRef is how restore keeps packages it
            // verified but could not run, so a re-export carries those packages without needing
            // the skill store.
            val archived = closure.firstOrNull {
                it.ref.kind == "archived-skill" && it.payload["skillRef"]?.let { element -> skillRef(element) } == pinned
            }
            if (archived != null) {
                val asset = archived.payload.getValue("asset").jsonObject
                assets.open(workspaceId, asset.getValue("id").jsonPrimitive.content).use { input ->
                    java.nio.file.Files.newOutputStream(tmp.resolve("skill-${pinned.sha256}.zip")).use { output ->
                        input.copyTo(output) } }
            } else if (skillStore != null && skillStore.hasArchive(pinned)) {
                // When neither an archived-skill asset nor the skill store has the package, export
                // continues only if every pin to it is a task and one of those tasks has
                // missingSkill true, the marker restore writes on blocked tasks.
                java.nio.file.Files.newOutputStream(tmp.resolve("skill-${pinned.sha256}.zip")).use { output ->
                    skillStore.exportArchive(pinned, output)
                }
            } else require(pins.filter { it.skill == pinned }.all { it.owner.ref.kind == "task" } &&
                pins.any { it.skill == pinned && it.owner.payload["missingSkill"] == JsonPrimitive(true) }) {
                "Pinned skill store required"
            }
        }
        // Every package written above is verified against the trusted keys; checkNotNull makes
        // export fail when keys is null and any package exists.
        for (pinned in pinnedSkills.filter { Files.exists(tmp.resolve("skill-${it.sha256}.zip")) }) {
            val file = tmp.resolve("skill-${pinned.sha256}.zip")
            val local = BundleVerifier().verifyIntegrity(
                file,
                tmp,
                checkNotNull(keys),
            )
            // The verified ref must equal the pin, so a file named after the right digest but
            // holding another bundle is rejected; the staging directory is discarded either way.
            try { require(local.ref == pinned) }
            finally { SafeArchive.discard(local.stagingDir) }
        }
        // Built before manifest.json is written, so the manifest lists every other file with its
        // SHA-256 and size but not itself; validateFiles on restore adds manifest.json back to the
        // expected set.
        val byPath = regularFiles(tmp).associate {
            tmp.relativize(it).toString().replace('\\', '/') to BackupFile(hash(it), java.nio.file.Files.size(it))
        }
        // Limits are on uncompressed files: fewer than 4096, each at most 33554432 bytes, together
        // at most 264241152 bytes. For example, nine 30 MiB assets each pass but total 270 MiB and
        // fail.
        require(byPath.size < 4096 &&
            byPath.values.all { it.size <= 33554432L } &&
            byPath.values.sumOf { it.size } <= 264241152L) { "Archive capacity exceeded" }
        // The manifest also holds the source workspace id and the archived refs; restore requires
        // the record files to match this list one to one and every record to carry this workspace
        // id.
        write(tmp.resolve("manifest.json"), StoreIO.canonical(StoreIO.json.encodeToJsonElement(
            BackupManifest.serializer(), BackupManifest(sourceWorkspaceId = workspaceId, files = byPath,
                recordRefs = closure.map { it.ref })))
            .toByteArray(Charsets.UTF_8))
        // The digest sees bytes on their way into CappedOutputStream, so the receipt hash covers
        // the whole ZIP as written, central directory included.
        val digest = MessageDigest.getInstance("SHA-256")
        // closing the archive leaves the caller's stream open; the archive stays within what
        // restore accepts
        val output = CappedOutputStream(target)
        ZipOutputStream(DigestOutputStream(output, digest)).use { zip ->
            regularFiles(tmp).forEach { file ->
                val name = tmp.relativize(file).toString().replace('\\', '/')
                // Entries are written in the sorted order regularFiles returns, with paths
                // relative to the staging directory and forward slashes.
                zip.putNextEntry(ZipEntry(name)); java.nio.file.Files.newInputStream(file).use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        // The receipt holds the 64-character lowercase hex SHA-256 of the ZIP and the number of
        // archived records.
        return@locked BackupReceipt(digest.digest().joinToString("") { "%02x".format(it) }, closure.size)
        } finally { BackupStages(root).discard(tmp) }
    }

    /** Imports into a newly allocated workspace. */
    fun restore(source: InputStream): ImportReport = withArchive(source) { dir, manifestJson ->
        require(manifestJson["format"]?.jsonPrimitive?.content == "han-teacher-workspace") {
            "Use desktop importer for schema_version archives"
        }
        // The default Json is used, so a manifest with keys BackupManifest does not declare fails
        // to decode.
        val manifest = Json.decodeFromJsonElement(BackupManifest.serializer(), manifestJson)
        require(manifest.formatVersion == 1)
        val hashes = manifest.files.mapValues { it.value.sha256 }
        // validateFiles rejects any extra or missing file and any hash mismatch before sizes, path
        // shapes and record contents are read.
        validateFiles(dir, hashes)
        manifest.files.forEach { (path, file) -> require(java.nio.file.Files.size(dir.resolve(path)) == file.size) }
        // Only three path shapes pass: records/<64 hex>.json, assets/<id>/asset.json or content
        // with ids of letters, digits, dot, underscore and hyphen, and skill-<64 hex>.zip.
        hashes.keys.forEach { require(it.matches(Regex(
            "records/[a-f0-9]{64}\\.json|assets/[A-Za-z0-9_.-]+/(asset\\.json|content)|skill-[a-f0-9]{64}\\.zip"))) }
        val recordFiles = hashes.keys.filter { it.startsWith("records/") }
            .map { Json.decodeFromString(RecordEnvelope.serializer(), readText(dir.resolve(it))) }
        // Set equality plus equal counts makes the manifest list match the record files one to
        // one; files holding refs a and b against a manifest listing a, b, b fail on the count.
        require(recordFiles.map { it.ref }.toSet() == manifest.recordRefs.toSet() &&
            recordFiles.size == manifest.recordRefs.size)
        recordFiles.forEach { require(it.workspaceId == manifest.sourceWorkspaceId) }
        // Exactly one profile id must appear, though several revisions of that profile may.
        require(recordFiles.filter { it.ref.kind == "profile" }.map { it.ref.id }.distinct().size == 1)

        // Warnings from the pin checks below go into the report; publish may add one more if the
        // index rebuild fails.
        val warnings = mutableListOf<String>()
        publish(warnings) { temp, imported ->
        val archivedRecords = recordFiles.map { record ->
            var body = rebase(record.payload, manifest.sourceWorkspaceId, imported).jsonObject
            // An export snapshot keeps any restoredFromWorkspaceId it already had; otherwise it
            // gains the source workspace id, so repeated restores keep pointing at the first
            // recorded source.
            if (record.ref.kind == "export-snapshot")
                body = JsonObject(body + ("restoredFromWorkspaceId" to
                    (record.payload["restoredFromWorkspaceId"] ?: JsonPrimitive(manifest.sourceWorkspaceId))))
            record.copy(workspaceId = imported, payload = body)
        }
        // All rebased records go in one batch labelled archive-import before assets and pins are
        // checked; a later require failure aborts populate and publish discards the staging tree.
        StudyRepository(temp).appendBatch(imported, archivedRecords, "archive-import")
        val assetFiles = hashes.keys.filter { it.endsWith("/asset.json") }
        assetFiles.forEach { manifestPath ->
            val source = Json.decodeFromString(AssetRef.serializer(), readText(dir.resolve(manifestPath)))
            require(source.workspaceId == manifest.sourceWorkspaceId &&
                manifestPath == "assets/${source.id}/asset.json" &&
                source.relativePath == "assets/${source.id}/content")
            // Content is checked against the sha256 inside AssetRef, beside the manifest hash
            // validateFiles already compared.
            require(hash(dir.resolve(source.relativePath)) == source.sha256)
            // Content is copied under the new workspace, and asset.json is rewritten with the
            // imported workspace id rather than copied.
            val target = temp.resolve("workspaces/$imported/${source.relativePath}")
            java.nio.file.Files.createDirectories(target.parent)
            java.nio.file.Files.copy(dir.resolve(source.relativePath), target)
            val rebased = source.copy(workspaceId = imported)
            write(target.parent.resolve("asset.json"), StoreIO.canonical(
                StoreIO.json.encodeToJsonElement(AssetRef.serializer(), rebased)).toByteArray(Charsets.UTF_8))
        }
        // Combined with the path regex, this forces each asset directory to hold both files: a
        // stray content file without asset.json leaves the count one above twice the asset.json
        // count.
        require(hashes.keys.count { it.startsWith("assets/") } == assetFiles.size * 2)
        // Each asset id referenced by a rebased record is resolved against the staged store, not
        // the live one.
        val assetIds = archivedRecords.flatMap { ArchiveLinks.assets(it.payload) }.toSet()
        assetIds.forEach { AssetStore(temp).resolve(imported, it) }
        // every referenced record must be part of the archive.
        val ids = archivedRecords.map { it.ref }.toSet()
        archivedRecords.flatMap { ArchiveLinks.references(it.payload) }
            .forEach { require(it in ids) { "Missing referenced record" } }
        // Pins are read from the rebased records, so the workspace comparisons inside archivePins
        // are made against the imported id.
        val processPins = archivePins(archivedRecords)
        // Every package in the archive must belong to some pin; an unreferenced skill-*.zip fails
        // the import.
        hashes.keys.filter { it.startsWith("skill-") }.forEach { packagePath ->
            require(processPins.map { "skill-${it.skill.sha256}.zip" }.contains(packagePath))
        }
        val unavailable = mutableMapOf<SkillRef, String>()
        for (ref in processPins.map { it.skill }.distinct()) {
            val pkg = "skill-${ref.sha256}.zip"
            // A missing package is tolerated only when all its owners are tasks, the same rule
            // export applies; those tasks get blocked revisions below.
            if (!hashes.containsKey(pkg)) {
                processPins.filter { it.skill == ref }.forEach {
                    require(it.owner.ref.kind == "task") { "Missing pinned material package" }
                }
                unavailable[ref] = "MISSING_PACKAGE"; continue
            }
            // Verification needs keys and the compatibility check needs caps; either being null
            // throws once any package is present.
            val verified = BundleVerifier().verifyIntegrity(dir.resolve(pkg), temp, checkNotNull(keys))
            try {
                require(verified.ref == ref)
                // an incompatible package marks its pins unavailable instead of
                // failing the whole import.
                val capabilities = checkNotNull(caps)
                // An engine mismatch is reported before a tool mismatch; a tool is incompatible
                // when caps lacks it or reports a different value from the one the manifest
                // requires.
                val reason = when {
                    !capabilities.supportsEngine(verified.manifest) -> "INCOMPATIBLE_ENGINE"
                    verified.manifest.requiredTools.any { (name, value) ->
                        capabilities.tools[name] != value } -> "INCOMPATIBLE_TOOL"
                    else -> null
                }
                if (reason != null) {
                    unavailable[ref] = reason
                    // keep the verified package as an asset unless an
                    // archived-skill record already holds it.
                    if (archivedRecords.none { record ->
                            record.ref.kind == "archived-skill" &&
                                record.payload["skillRef"]?.let { skillRef(it) } == ref }) {
                        // The archive's package bytes become an application/zip asset in the
                        // staged workspace, so the signed package is kept even though it cannot
                        // run here.
                        val asset = java.nio.file.Files.newInputStream(dir.resolve(pkg)).use {
                            AssetStore(temp).importAsset(imported, it, "application/zip") }
                        val owners = processPins.filter { it.skill == ref }.map { it.owner }
                        val first = owners.first()
                        // The archived-skill record uses the package digest as id with revision 1,
                        // the first owner's createdAt and skillRef, and lists every owner ref;
                        // export later reuses its asset for this pin.
                        val archived = RecordEnvelope(RecordRef("archived-skill", ref.sha256, 1), imported, null,
                            first.createdAt, buildJsonObject {
                                put("skillRef", first.payload.getValue("skillRef"))
                                put("asset", Json.encodeToJsonElement(AssetRef.serializer(), asset))
                                put("ownerRefs", Json.encodeToJsonElement(
                                    ListSerializer(RecordRef.serializer()), owners.map { it.ref }))
                            })
                        StudyRepository(temp).appendBatch(imported, listOf(archived),
                            "archive-package-${ref.sha256}")
                    }
                } else {
                    // A compatible package is loaded, installed and bound to each pin's bindingId
                    // under the new workspace; these calls go to skillStore directly rather than
                    // into the staging tree.
                    TeachingBundleLoader().load(verified)
                    checkNotNull(skillStore).install(verified)
                    processPins.filter { it.skill == ref }.forEach { pin ->
                        checkNotNull(skillStore).bindImported(TaskKey(imported, pin.bindingId), ref) }
                }
            } finally { SafeArchive.discard(verified.stagingDir) }
        }
        // One warning per unavailable package that has a non-task owner, with its reason code;
        // tasks get per-task warnings below.
        for (skill in processPins.filter { it.owner.ref.kind != "task" && it.skill in unavailable }
            .map { it.skill }.distinct()) {
            warnings += "待学习材料的教学资源暂不可用（${unavailable.getValue(skill)}）；原始材料和签名资源已保留。"
        }
        // Only the highest revision of each task id is considered: task t with revisions 1 and 2
        // yields revision 2.
        val latestTasks = archivedRecords.filter { it.ref.kind == "task" }.groupBy { it.ref.id }
            .values.map { it.maxBy { record -> record.ref.revision } }
        // a blocked task gets a new revision rather than an in-place rewrite.
        val blocked = latestTasks.mapNotNull { task ->
            val pinnedSkill = task.payload["skillRef"]?.let { skillRef(it) }
            val reason = pinnedSkill?.let { unavailable[it] }
            if (pinnedSkill == null || reason == null) null
            else {
                // For example, task t at revision 2 pinned to a MISSING_PACKAGE package gets
                // revision 3 with status UNAVAILABLE, missingSkill true and resumeStatus taken
                // from an existing resumeStatus or else from status.
                warnings += "旧任务 ${task.ref.id} 的资源暂不可用（$reason）；历史仍可阅读，可明确建立关联的新任务。"
                (task.ref.copy(revision = task.ref.revision + 1) to JsonObject(task.payload + mapOf(
                    "status" to JsonPrimitive("UNAVAILABLE"),
                    "missingSkill" to JsonPrimitive(true),
                    // the status to resume from once the package is available.
                    "resumeStatus" to (task.payload["resumeStatus"] ?: task.payload.getValue("status")),
                    "archiveUnavailableReason" to JsonPrimitive(reason))))
                    .let { next -> task.copy(ref = next.first, payload = next.second) }
            }
        }
        // Blocked revisions are appended in a separate batch, so the earlier task revisions stay
        // in history.
        if (blocked.isNotEmpty()) StudyRepository(temp).appendBatch(imported, blocked,
            "archive-unavailable-pins")
        }
    }

    /** Extracts an archive to a temporary directory and always deletes it. */
    internal fun <T> withArchive(source: InputStream, action: (Path, JsonObject) -> T): T =
        BackupStages(root).locked {
            // The staging directory is created under the lock and discarded in finally, whether
            // extraction or action succeeds or throws.
            val temp = BackupStages(root).create(".import-")
            val zip = temp.resolve("source.zip")
            try {
                java.nio.file.Files.newOutputStream(zip).use { output ->
                    var total = 0L
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        val read = source.read(buffer); if (read < 0) break
                        total += read
                        // Bytes are counted while reading, so an oversized upload stops at the
                        // first buffer past MAX_ARCHIVE_BYTES rather than being read to the end.
                        require(total <= MAX_ARCHIVE_BYTES) { "Archive exceeds 64 MiB" }
                        output.write(buffer, 0, read)
                    }
                }
                val dir = SafeArchive.extract(zip, temp)
                // manifest.json must exist and be at most 4194304 bytes before it is loaded and
                // parsed; Files.size throws when it is absent.
                require(java.nio.file.Files.size(dir.resolve("manifest.json")) <= 4194304L)
                // The action, including restore's publish step, runs while this lock is still
                // held.
                action(dir, Json.parseToJsonElement(readText(dir.resolve("manifest.json"))).jsonObject)
            } finally { BackupStages(root).discard(temp) }
        }

    /** Publishes a materialized workspace tree atomically. */
    internal fun publish(warnings: List<String> = emptyList(), populate: (Path, String) -> Unit): ImportReport {
        // A random UUID becomes the new workspace id instead of the source id.
        val temp = BackupStages(root).create(".workspace-import-")
        val imported = UUID.randomUUID().toString()
        try {
            // workspace.json holds only the format version and the new id and is written with
            // plain toString rather than StoreIO.canonical.
            val ws = JsonObject(mapOf("formatVersion" to JsonPrimitive(1),
                "id" to JsonPrimitive(imported)))
            write(temp.resolve("workspaces/$imported/workspace.json"), ws.toString().toByteArray(Charsets.UTF_8))
            populate(temp, imported)
            val staged = StudyRepository(temp)
            // The staged repository must recover the new workspace without failures, and every
            // staged record ref must pass StoreIO.validate, before anything reaches the live root.
            require(staged.recover(imported).failures.isEmpty())
            staged.records(imported, false).forEach { StoreIO.validate(it.ref) }
            // This hook runs after all staging checks and before the move; if it throws, the move
            // is skipped and the finally block discards the staging tree.
            faults.beforePublish()
            // The move runs under the store lock after the workspaces directory is ensured; with
            // ATOMIC_MOVE the tree appears at once or the move throws.
            io.locked {
                io.directory(io.root.resolve("workspaces"))
                java.nio.file.Files.move(temp.resolve("workspaces/$imported"),
                    io.root.resolve("workspaces/$imported"), StandardCopyOption.ATOMIC_MOVE)
            }
            val out = warnings.toMutableList()
            // A failing rebuild does not undo the published workspace; it only adds a retry
            // warning.
            if (runCatching { rebuild(imported) }.exceptionOrNull() != null)
                out += "索引重建未完成，可重试；原始记录已恢复。"
            return ImportReport(imported, out)
        } finally { BackupStages(root).discard(temp) }
    }

    /** Checks that the extracted files are exactly the expected set with matching hashes. */
    internal fun validateFiles(dir: Path, expected: Map<String, String>) {
        val actual = regularFiles(dir).map {
            dir.relativize(it).toString().replace('\\', '/')
        }
        // manifest.json is the one file allowed beyond the expected keys; a symlink counts as
        // absent because regularFiles skips it.
        if (actual.toSet() != expected.keys + "manifest.json")
            throw BundleRejected("FILE_SET_MISMATCH")
        // Each path passes SafeArchive.checkPath before it is resolved and hashed.
        expected.forEach { (entry, value) ->
            SafeArchive.checkPath(entry)
            if (hash(dir.resolve(entry)) != value) throw BundleRejected("HASH_MISMATCH")
        }
    }

    /** A record pinned to a signed skill package, with the id its binding is restored under. */
    private data class ArchivePin(
        val owner: RecordEnvelope,
        val skill: SkillRef,
        val bindingId: String,
    )

    // Pins come from records with a non-null skillRef and kind submission, question,
    // recognition-raw, chat-question-review, task or question-queue; other kinds are ignored even
    // with a skillRef. Submissions and questions whose payload lacks their own ref and workspace
    // are skipped, while every other failed check throws.
    private fun archivePins(records: List<RecordEnvelope>): List<ArchivePin> {
        /**
         * Review and queue checks look up referenced records only in this list, so references
         * outside it fail.
         */
        val byRef = records.associateBy { it.ref }
        val direct = records.mapNotNull { owner ->
            val skill = owner.payload["skillRef"]?.takeIf { it != JsonNull } ?: return@mapNotNull null
            val p = owner.payload
            when (owner.ref.kind) {
                "submission", "question" -> {
                    // recognition drafts are checked only when they carry their
                    // own ref and workspace.
                    if (p["ref"] != Json.encodeToJsonElement(RecordRef.serializer(), owner.ref) ||
                        p["workspaceId"] != JsonPrimitive(owner.workspaceId)) return@mapNotNull null
                    // purpose must be QUESTION for question records and ANSWER for submissions.
                    val draft = recognitionJson.decodeFromJsonElement(RecognitionDraft.serializer(), p)
                    require(draft.purpose == if (owner.ref.kind == "question") CapturePurpose.QUESTION
                        else CapturePurpose.ANSWER)
                    validatePages(draft.pages, owner.workspaceId)
                    require(p["confirmed"] in setOf(JsonPrimitive(true), JsonPrimitive(false)))
                }
                "recognition-raw" -> {
                    // A raw recognition counts only as a rejected, unconfirmed result that still
                    // holds its rawData object.
                    require(p["validationStatus"] == JsonPrimitive("REJECTED") &&
                        p["confirmed"] == JsonPrimitive(false) &&
                        p["rawData"] is JsonObject)
                    validatePages(Json.decodeFromJsonElement(
                        ListSerializer(PhotoPage.serializer()), p.getValue("pages")),
                        owner.workspaceId)
                }
                "chat-question-review" -> {
                    // inputRef must point to a student message in the same workspace carrying
                    // exactly the same pages as the review.
                    val input = byRef[Json.decodeFromJsonElement(RecordRef.serializer(),
                        p.getValue("inputRef"))]
                    require(input != null && input.ref.kind == "message" &&
                        input.workspaceId == owner.workspaceId &&
                        input.payload["role"] == JsonPrimitive("student"))
                    require(input.payload["pages"] == p["pages"])
                    validatePages(Json.decodeFromJsonElement(
                        ListSerializer(PhotoPage.serializer()), p.getValue("pages")),
                        owner.workspaceId)
                    require(p["closed"] in setOf(JsonPrimitive(true), JsonPrimitive(false)))
                }
                "task" -> {}
                "question-queue" -> {
                    val queue = Json.decodeFromJsonElement(QuestionQueue.serializer(), p)
                    require(queue.id == owner.ref.id && queue.workspaceId == owner.workspaceId)
                    val batch = requireNotNull(byRef[queue.batchRef]) { "Missing queue batch" }
                    require(batch.workspaceId == owner.workspaceId)
                    // Where the batch or a queued question names a non-null skillRef, it must
                    // equal the queue's own.
                    batch.payload["skillRef"]?.takeIf { it != JsonNull }?.let { require(it == skill) }
                    for (item in queue.items) {
                        // Every queued question must be present, confirmed and in the same
                        // workspace; a rawRef, if present, must be the queue's batch.
                        val q = requireNotNull(byRef[item.questionRef]) { "Missing queue question" }
                        require(q.ref.kind == "question" && q.workspaceId == owner.workspaceId &&
                            q.payload["confirmed"] == JsonPrimitive(true))
                        q.payload["rawRef"]?.let { raw ->
                            require(Json.decodeFromJsonElement(RecordRef.serializer(), raw) == queue.batchRef)
                        }
                        q.payload["skillRef"]?.takeIf { it != JsonNull }?.let { require(it == skill) }
                    }
                }
                else -> return@mapNotNull null
            }
            val parsed = skillRef(skill)
            // The digest must be 64 lowercase hex characters because it names skill-<sha256>.zip
            // files.
            require(Regex("[a-f0-9]{64}").matches(parsed.sha256)) { "Invalid pinned bundle digest" }
            // Tasks bind under their own id; other owners get a name-based UUID of kind, id and
            // digest, so the same record and package give the same binding id on every restore.
            // Question q1 gives archive-pin- plus the UUID of "question:q1:<digest>".
            ArchivePin(owner, parsed, if (owner.ref.kind == "task") owner.ref.id else
                "archive-pin-" + UUID.nameUUIDFromBytes(
                ("${owner.ref.kind}:${owner.ref.id}:${parsed.sha256}").toByteArray(Charsets.UTF_8)))
        }
        /**
         * One binding id may map to only one package: revisions 1 and 2 of task t pinned to
         * different digests both bind as t and fail here.
         */
        require(direct.groupBy { it.bindingId }.values.all { group ->
            group.map { it.skill }.distinct().size == 1
        }) { "Conflicting archived pin owners" }
        /**
         * Owner refs include the revision, so each revision of a record stays a separate pin.
         */
        return direct.distinctBy { it.owner.ref to it.skill }
    }

    private fun validatePages(pages: List<PhotoPage>, workspaceId: String) {
        // A page list needs 1 to 8 pages whose order values are exactly 0 to n-1 in any
        // arrangement: 2, 0, 1 passes while 0, 2 or 0, 0 fails. Both image refs of each page must
        // belong to the owner's workspace.
        require(pages.size in 1..8 &&
            pages.map { it.order }.sorted() == pages.indices.toList())
        pages.forEach { page ->
            require(page.original.workspaceId == workspaceId && page.selected.workspaceId == workspaceId)
        }
    }

    companion object {
        /**
         * Used only for recognition drafts, so payload keys RecognitionDraft does not declare are
         * tolerated; other decodes use the default Json, which rejects them.
         */
        private val recognitionJson = Json { ignoreUnknownKeys = true }

        internal fun write(path: Path, bytes: ByteArray) {
            java.nio.file.Files.createDirectories(path.parent)
            java.nio.file.Files.write(path, bytes)
        }

        internal fun readText(path: Path): String = StoreIO.utf8(
            java.nio.file.Files.readAllBytes(path))

        /**
         * Symlinks are not followed, so a link is never counted as a file; results are sorted by
         * Path order and the walk stream is closed.
         */
        internal fun regularFiles(dir: Path): List<Path> = java.nio.file.Files.walk(dir).use { stream ->
            stream.filter { java.nio.file.Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) }.sorted()
                .iterator().asSequence().toList() }

        /**
         * Reads in 8 KiB chunks and returns 64 lowercase hex characters, the form manifest and
         * AssetRef hashes are compared in.
         */
        internal fun hash(path: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        java.nio.file.Files.newInputStream(path).use { input ->
            val buffer = ByteArray(8 * 1024)
            while (true) { val read = input.read(buffer); if (read < 0) break
                digest.update(buffer, 0, read) }
        }
        return digest.digest().joinToString("") { "%02x".format(it) } }

        /**
         * getValue throws when id, version or sha256 is missing, and jsonObject or jsonPrimitive
         * throws on the wrong shape.
         */
        private fun skillRef(value: JsonElement): SkillRef { val ref = value.jsonObject
        return SkillRef(ref.getValue("id").jsonPrimitive.content,
            ref.getValue("version").jsonPrimitive.content, ref.getValue("sha256").jsonPrimitive.content) }

        /** Moves workspace ids from [old] to [new], leaving free-text fields untouched. */
        internal fun rebase(value: JsonElement, old: String, new: String): JsonElement = when (value) {
            is JsonObject -> JsonObject(value.mapValues { (key, item) ->
                when {
                    // Only a workspaceId whose value equals old is replaced; other workspaceId
                    // values are kept.
                    key == "workspaceId" && item == JsonPrimitive(old) -> JsonPrimitive(new)
                    // Free-text keys are neither rewritten nor descended into:
                    // {"workspaceId":"A","text":{"workspaceId":"A"}} rebased from A to B keeps the
                    // nested A under text.
                    key !in setOf("body", "original_body", "text", "feedback") -> rebase(item, old, new)
                    else -> item
                }
            })
            is JsonArray -> JsonArray(value.map { rebase(it, old, new) })
            else -> value
        }
    }
}
