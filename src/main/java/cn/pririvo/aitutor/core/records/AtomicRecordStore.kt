/*
 * Keeps each workspace's learner records on disk as immutable, idempotent commits. append first
 * writes a journal under journals/<keyHash>. commit then stages the record files and a receipt,
 * validates them and atomically moves the staging directory to commits/<keyHash>, and only after
 * that deletes the journal. Reads locate commits through a per-workspace Locations index, or a
 * receipt scan when the index cannot be built, and then fully validate those commits, memoized in
 * validatedCommits. recover checks every commit and then replays or discards the journals left
 * behind. All public methods run inside io.locked, and the two maps are shared across workspaces.
 */
package cn.pririvo.aitutor.core.records

import cn.pririvo.aitutor.core.profile.GradeAnchor
import cn.pririvo.aitutor.skill.api.LearnerContext
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

/**
 * The faults hooks are called between write steps in append and commit, so a write can be stopped
 * midway; createWorkspace turns off the hooks inside commit.
 */
class AtomicRecordStore(root: Path, private val faults: StoreFaults) {
    private val io = StoreIO(root)

    // Memo of validated commit directories, capped at VALIDATED_COMMIT_LIMIT entries.
    private val validatedCommits = ConcurrentHashMap<Path, Proven>()

    /**
     * Last-modified time in milliseconds and byte size of receipt.json, read without following
     * links.
     */
    private data class CommitStamp(val modified: Long, val size: Long)

    // A cached validation is reused only while the receipt stamp and the
    // directory listing (names and sizes) are unchanged.
    private data class Proven(
        val stamp: CommitStamp,
        val entries: List<Pair<String, Long>>,
        val records: Pair<CommitManifest, List<RecordEnvelope>>,
    )

    /**
     * Per-workspace index of which commit key hashes hold each kind, id and revision. It is built
     * from receipts only, and callers reach it only from inside io.locked.
     */
    private inner class Locations(private val directory: Path, private val ws: String) {
        // Listing signature the index matches; null until the first successful refresh.
        private var builtOn: Pair<Int, List<String>>? = null
        // (kind, id) maps to revision, which maps to key hashes; a revision can hold several
        // hashes because append accepts an identical record under a new key.
        private val byKindId = LinkedHashMap<Pair<String, String>, MutableMap<Int, MutableSet<String>>>()
        // Ids seen per kind, used when resolve gets no id.
        private val idsByKind = LinkedHashMap<String, MutableSet<String>>()

        // Only adds entries; nothing is removed except by the clear in refresh.
        fun put(ref: RecordRef, keyHash: String) {
            byKindId.getOrPut(ref.kind to ref.id) { LinkedHashMap() }
                .getOrPut(ref.revision) { LinkedHashSet() }.add(keyHash)
            idsByKind.getOrPut(ref.kind) { LinkedHashSet() }.add(ref.id)
        }

        // Rebuilds the index from the receipts whenever the commits listing
        // differs from the one it was last built on.
        internal fun refresh(): Pair<Int, List<String>>? {
            val path = directory.resolve("commits")
            // A commits directory that cannot be listed gives null, which resolve passes on.
            val signature = currentSignature(path) ?: return null
            if (builtOn == signature) return signature
            // If a receipt fails to read below, the exception leaves builtOn unchanged, so the
            // next call scans again.
            byKindId.clear()
            idsByKind.clear()
            io.children(path).forEach { child ->
                val keyHash = child.fileName.toString()
                // Entries whose names are not 64-hex hashes are skipped.
                if (KEY_HASH.matches(keyHash)) {
                    readReceipt(child.resolve("receipt.json"), ws, keyHash)
                        .records.forEach { put(it.ref, keyHash) }
                }
            }
            builtOn = signature
            return signature
        }

        // Folds a commit made by this store into an already built index
        // instead of rescanning all receipts.
        fun add(keyHash: String, records: List<RecordFile>) {
            // An index that was never built stays unbuilt; the first refresh scans everything.
            val built = builtOn ?: return
            val (n, entries) = built
            records.forEach { put(it.ref, keyHash) }
            // A build on (2, [a, b]) plus commit c becomes (3, [a, b, c]), which matches the next
            // listing only if nothing else changed commits/.
            builtOn = (n + 1) to (entries + keyHash).sorted()
        }

        fun resolve(ref: RecordRef?, kind: String, id: String?): List<String>? {
            // null tells locate to fall back to a full receipt scan.
            refresh() ?: return null
            val ids = id?.let { setOf(it) } ?: idsByKind[kind].orEmpty()
            val slots = ids.map { kind to it }.filter { it in byKindId }
            if (slots.isEmpty()) return emptyList()
            // With a ref, only hashes holding that exact revision are returned, for example
            // revision 2 of id p.
            return if (ref != null) {
                slots.flatMap { byKindId.getValue(it)[ref.revision].orEmpty() }.distinct().sorted()
            } else {
                // Without a ref, each id gives the hashes of its highest revision: {1: [h1], 2:
                // [h2]} yields [h2].
                slots.flatMap { s ->
                    byKindId.getValue(s).let { it[it.keys.maxOrNull()].orEmpty() }
                }.distinct().sorted()
            }
        }
    }

    /**
     * Keyed by workspace id; entries are created lazily by locate and recover.
     */
    private val locations = ConcurrentHashMap<String, Locations>()

    /**
     * Builds the workspace in a hidden .create- directory and moves it into place, so it appears
     * with its profile commit already published.
     */
    fun createWorkspace(profile: LearnerContext, gradeAnchor: GradeAnchor? = null): String = io.locked {
        require(profile.grade > 0)
        val workspaceId = UUID.randomUUID().toString()
        val workspaces = io.directory(io.root.resolve("workspaces"))
        // If a step fails before the move, only this .create- directory is left under workspaces.
        val temporary = io.directory(workspaces.resolve(".create-$workspaceId"))
        io.write(
            temporary.resolve("workspace.json"),
            buildJsonObject {
                put("formatVersion", 1)
                put("id", workspaceId)
            }.toString().toByteArray(),
        )
        val envelope = RecordEnvelope(
            ref = RecordRef("profile", UUID.randomUUID().toString(), 1),
            workspaceId = workspaceId,
            taskId = null,
            createdAt = OffsetDateTime.now().toString(),
            payload = buildJsonObject {
                put("stage", profile.stage.name)
                put("grade", profile.grade)
                put("subject", profile.subject)
                put("schoolSystem", profile.schoolSystem)
                // Sorted so the stored arrays do not depend on the iteration order of the input
                // collections.
                put("learnedConcepts", JsonArray(profile.learnedConcepts.sorted().map(::JsonPrimitive)))
                put("learningConcepts", JsonArray(profile.learningConcepts.sorted().map(::JsonPrimitive)))
                put("textbook", profile.textbook)
                if (gradeAnchor != null) {
                    put("gradeAnchor", buildJsonObject {
                        put("anchorYear", gradeAnchor.anchorYear)
                        put("autoUpgradeYear", gradeAnchor.autoUpgradeYear)
                    })
                }
            },
        )
        // No journal file is written here, so commit finds nothing to delete. Its index update is
        // also a no-op, because no Locations exists yet for the new id. recordsSha256 is built the
        // same way loadJournal recomputes it.
        commit(
            temporary,
            WriteJournal(workspaceId, StoreIO.digest("workspace-init".toByteArray()), StoreIO.digest(StoreIO.canonical(StoreIO.json.encodeToJsonElement(envelope)).toByteArray()), listOf(envelope), StoreIO.digest(StoreIO.canonical(StoreIO.json.encodeToJsonElement(listOf(envelope))).toByteArray())),
            injectFaults = false,
        )
        io.guard(workspaces.resolve(workspaceId))
        Files.move(temporary, workspaces.resolve(workspaceId), StandardCopyOption.ATOMIC_MOVE)
        workspaceId
    }

    /**
     * The idempotency key is hashed into the directory name. create is called only when neither a
     * commit nor a journal already uses that key.
     */
    fun append(ws: String, key: String, fingerprint: String, create: () -> List<RecordEnvelope>): CommitReceipt = io.locked {
        StoreIO.identity(key)
        val workspace = io.workspace(ws)
        val keyHash = StoreIO.digest(key.toByteArray())
        val committed = commits(workspace)
        // Same key with the same fingerprint returns the earlier refs with false; a different
        // fingerprint throws StoreConflict.
        committed.firstOrNull { it.first.keyHash == keyHash }?.let { (manifest, _) ->
            if (manifest.fingerprint != fingerprint) throw StoreConflict("Idempotency key has different content")
            return@locked CommitReceipt(manifest.records.map { it.ref }, false)
        }
        val pending = journals(workspace)
        // A journal left by an interrupted append is committed first, then answered as a replay.
        pending.firstOrNull { it.keyHash == keyHash }?.let { journal ->
            if (journal.fingerprint != fingerprint) throw StoreConflict("Pending idempotency key has different content")
            commit(workspace, journal)
            return@locked CommitReceipt(journal.records.map { it.ref }, false)
        }

        // Records from the callback are round-tripped through their canonical JSON.
        val records = create().map { Json.decodeFromString(RecordEnvelope.serializer(), StoreIO.canonical(StoreIO.json.encodeToJsonElement(it)).toByteArray(StandardCharsets.UTF_8).toString(StandardCharsets.UTF_8)) }
        validateRecords(ws, records)
        // Refs from both committed and pending records; a ref repeated with an equal envelope is
        // allowed, any difference throws.
        val existing = (committed.flatMap { it.second } + pending.flatMap { it.records }).associateBy { it.ref }
        records.forEach {
            val previous = existing[it.ref]
            if (previous != null && previous != it) throw StoreConflict("Record version is immutable")
        }
        val journal = WriteJournal(ws, keyHash, fingerprint, records, StoreIO.digest(StoreIO.canonical(StoreIO.json.encodeToJsonElement(records)).toByteArray(StandardCharsets.UTF_8)))
        // The journal is written before any record file. After this point a crash leaves a journal
        // that recover replays.
        val journalDirectory = io.directory(workspace.resolve("journals").resolve(keyHash))
        io.write(journalDirectory.resolve("journal.json"), StoreIO.canonical(StoreIO.json.encodeToJsonElement(WriteJournal.serializer(), journal)).toByteArray(StandardCharsets.UTF_8)) { faults.beforeJournalPublish() }
        faults.afterJournal()
        // commit removes the journal once the commit directory is published.
        commit(workspace, journal)
        CommitReceipt(records.map { it.ref }, true)
    }

    // Signature of a commits directory: entry count and sorted entry names,
    // or null when the directory cannot be listed.
    private fun currentSignature(directory: Path): Pair<Int, List<String>>? = runCatching {
        io.guard(directory)
        StoreCost.onListing()
        // StoreCost.onListing is counted on every attempt, before the listing itself.
        Files.list(directory).use { entries -> entries.map { it.fileName.toString() }.sorted().toList() }
    }.getOrNull()?.let { it.size to it }

    private fun checkReceipt(receipt: CommitManifest, ws: String, keyHash: String) {
        // A receipt copied into another commit directory fails here, because its keyHash no longer
        // matches the directory name.
        if (receipt.formatVersion != 1 || receipt.workspaceId != ws || receipt.keyHash != keyHash) {
            throw IllegalStateException("Invalid receipt")
        }
    }

    // Only receipts that pass validation are counted by StoreCost.
    private fun readReceipt(path: Path, ws: String, keyHash: String): CommitManifest {
        // The thread-local counter is raised only while the file is read and restored in finally,
        // so a failed read does not leave it raised; the outermost call removes it.
        val nesting = StoreCost.receiptNesting.get()
        StoreCost.receiptNesting.set(nesting + 1)
        val text = try {
            io.text(path)
        } finally {
            if (nesting == 0) StoreCost.receiptNesting.remove() else StoreCost.receiptNesting.set(nesting)
        }
        val manifest = Json.decodeFromString(
            CommitManifest.serializer(),
            text,
        )
        checkReceipt(manifest, ws, keyHash)
        StoreCost.onReceipt()
        return manifest
    }

    /**
     * The fallback scan may return the same key hash more than once; later steps apply distinct.
     */
    private fun locate(directory: Path, ws: String, ref: RecordRef?, kind: String, id: String?): List<String> {
        val index = locations.computeIfAbsent(ws) { Locations(directory, ws) }
        return index.resolve(ref, kind, id)
            ?: candidateCommits(directory, ws) { if (ref != null) it == ref else it.kind == kind && (id == null || it.id == id) }
                .map { it.second }
    }

    /**
     * Every committed record in listing order; a ref found in two commits must be identical or the
     * check fails.
     */
    fun records(ws: String): List<RecordEnvelope> = io.locked {
        val result = LinkedHashMap<RecordRef, RecordEnvelope>()
        commits(io.workspace(ws)).flatMap { it.second }.forEach { record ->
            val previous = result.putIfAbsent(record.ref, record)
            check(previous == null || previous == record) { "Conflicting committed record" }
        }
        result.values.toList()
    }

    fun record(ws: String, ref: RecordRef): RecordEnvelope? = io.locked {
        StoreIO.validate(ref)
        val workspace = io.workspace(ws)
        val keyHashes = locate(workspace, ws, ref, ref.kind, ref.id)
        // Only files whose ref equals the request are kept before the envelopes are read.
        if (keyHashes.isEmpty()) null else readValidated(workspace, ws, exactRefs(workspace, ws, keyHashes, ref), ref)
    }

    /**
     * Returns the highest revision of kind, or of one id of that kind, or null if none is
     * committed.
     */
    fun current(ws: String, kind: String, id: String? = null): RecordEnvelope? = io.locked {
        StoreIO.identity(kind)
        id?.let { StoreIO.identity(it) }
        val workspace = io.workspace(ws)
        val keyHashes = locate(workspace, ws, null, kind, id)
        if (keyHashes.isEmpty()) return@locked null
        val candidates = exactRefs(workspace, ws, keyHashes, null)
            .filter { it.first.ref.kind == kind && (id == null || it.first.ref.id == id) }
        // With id null and a kind holding ids a and b, both appear here and this check throws.
        check(candidates.map { it.first.ref.id }.distinct().size == 1) { "Conflicting committed record" }
        // Through the index, the candidates already hold only the top revision; from the fallback
        // scan, maxBy picks it.
        val winner = candidates.maxBy { it.first.ref.revision }.first.ref
        readValidated(workspace, ws, candidates, winner)
    }

    // Record files of the given commits, optionally limited to one reference,
    // paired with the key hash of the commit that holds them.
    private fun exactRefs(
        directory: Path,
        ws: String,
        keyHashes: List<String>,
        only: RecordRef?,
    ): List<Pair<RecordFile, String>> = keyHashes.flatMap { keyHash ->
        validateCommitOnce(directory.resolve("commits").resolve(keyHash), ws, keyHash)
            .first.records.filter { only == null || it.ref == only }.map { it to keyHash }
    }

    /**
     * Reads the winner from each distinct commit that lists it. Copies must be equal, and the
     * result is null if no commit yields it.
     */
    private fun readValidated(
        directory: Path,
        ws: String,
        candidates: List<Pair<RecordFile, String>>,
        winner: RecordRef,
    ): RecordEnvelope? = candidates.filter { it.first.ref == winner }
        .map { it.second }.distinct().fold<String, RecordEnvelope?>(null) { found, keyHash ->
            val envelope = validateCommitOnce(directory.resolve("commits").resolve(keyHash), ws, keyHash)
                .second.firstOrNull { it.ref == winner }
            if (envelope != null) check(found == null || found == envelope) { "Conflicting committed record" }
            envelope ?: found
        }

    /**
     * Scans every commit's receipt in the workspace and pairs each matching record file with its
     * key hash.
     */
    private fun candidateCommits(directory: Path, ws: String, matches: (RecordRef) -> Boolean): List<Pair<RecordFile, String>> {
        val result = mutableListOf<Pair<RecordFile, String>>()
        io.children(directory.resolve("commits")).forEach { commit ->
            val keyHash = commit.fileName.toString()
            if (keyHash.matches(KEY_HASH)) {
                // Only receipts are read here; record files are not decoded.
                val manifest = readReceipt(commit.resolve("receipt.json"), ws, keyHash)
                manifest.records.filter { matches(it.ref) }.forEach { result += it to keyHash }
            }
        }
        return result
    }

    /**
     * Returns how many journals were settled, how many journal entries remain, and the failure
     * messages.
     */
    fun recover(ws: String) = io.locked {
        val workspace = io.workspace(ws)
        io.recoverAssetStages(workspace)
        val failures = mutableListOf<String>()
        val journalRoot = workspace.resolve("journals")
        // Every commit is validated first; a single damaged commit stops
        // recovery before any journal is replayed.
        try {
            io.children(workspace.resolve("commits")).forEach { commit ->
                try {
                    // Full validation without the memo. Entries whose names are not hashes fail
                    // its require and are reported.
                    validateCommit(commit, ws, commit.fileName.toString())
                } catch (expected: Exception) {
                    failures += "commits/${commit.fileName}: ${expected.message ?: expected.javaClass.simpleName}"
                }
            }
        } catch (scanFault: Exception) {
            failures += "commits/: ${scanFault.message ?: scanFault.javaClass.simpleName}"
        }
        // The read index is rebuilt only when every commit validated.
        if (failures.isEmpty()) locations.computeIfAbsent(ws) { Locations(workspace, ws) }.refresh()
        // Nothing is replayed; the second value is the untouched journal count.
        if (failures.isNotEmpty()) return@locked RecoveryReport(0, io.children(journalRoot).size, failures)

        var recovered = 0
        io.children(journalRoot).forEach { entry ->
            try {
                // Commit already published with its journal file gone. Files.delete removes the
                // entry only if it is empty, otherwise the error is recorded as a failure.
                if (retiredJournal(entry, workspace)) {
                    Files.delete(entry)
                    recovered += 1
                    return@forEach
                }
                if (discardUnpublishedJournal(entry, workspace)) {
                    recovered += 1
                    return@forEach
                }
                val journal = loadJournal(entry, ws)
                // Reread on every entry, because earlier replays add commits; the memo keeps the
                // reread cheap.
                val commits = commits(workspace)
                val committed = commits.firstOrNull { it.first.keyHash == journal.keyHash }
                check(committed == null || committed.first.fingerprint == journal.fingerprint) { "Journal conflicts with commit" }
                val existing = commits.flatMap { it.second }.associateBy { it.ref }
                // A replayed record may already be committed only if it is identical.
                journal.records.forEach { check(existing[it.ref] == null || existing[it.ref] == it) { "Recovery version conflict" } }
                commit(workspace, journal)
                recovered += 1
            } catch (expected: Exception) {
                failures += "${entry.fileName}: ${expected.message ?: expected.javaClass.simpleName}"
            }
        }
        RecoveryReport(recovered, io.children(journalRoot).size, failures)
    }

    /**
     * Can be resumed: staged record files from an earlier attempt are reused after a byte
     * comparison. An existing commit directory only has its fingerprint compared.
     */
    private fun commit(directory: Path, journal: WriteJournal, injectFaults: Boolean = true) {
        val destination = directory.resolve("commits").resolve(journal.keyHash)
        val journalDirectory = directory.resolve("journals").resolve(journal.keyHash)
        io.guard(destination)
        if (!Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
            val staging = io.directory(directory.resolve("staging").resolve(journal.keyHash))
            // Leftover files named .write-*.tmp are removed; complete record files stay.
            io.children(staging)
                .filter { it.fileName.toString().let { name -> name.startsWith(".write-") && name.endsWith(".tmp") } }
                .forEach(Files::delete)
            val manifestFiles = journal.records.mapIndexed { index, record ->
                val bytes = StoreIO.canonical(StoreIO.json.encodeToJsonElement(RecordEnvelope.serializer(), record)).toByteArray(StandardCharsets.UTF_8)
                val path = staging.resolve(StoreIO.recordName(record.ref))
                io.guard(path)
                if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                    // A staged file from an earlier attempt must hold exactly the canonical bytes.
                    check(io.read(path).contentEquals(bytes)) { "Staged record corruption" }
                } else {
                    io.write(path, bytes)
                    // The hook gets the 1-based count of this batch, for example 2 after the
                    // second record, and is skipped for reused files.
                    if (injectFaults) faults.afterFileWrite(index + 1)
                }
                RecordFile(record.ref, StoreIO.digest(bytes))
            }
            val manifest = CommitManifest(journal.workspaceId, journal.keyHash, journal.fingerprint, manifestFiles)
            io.write(staging.resolve("receipt.json"), StoreIO.canonical(StoreIO.json.encodeToJsonElement(CommitManifest.serializer(), manifest)).toByteArray(StandardCharsets.UTF_8))
            // The staged directory is validated before publishing, so only a complete, consistent
            // directory is moved into commits.
            validateCommit(staging, journal.workspaceId, journal.keyHash)
            io.directory(destination.parent)
            Files.move(staging, destination, StandardCopyOption.ATOMIC_MOVE)
            if (injectFaults) faults.afterPublish()
            // Update an existing index in place so it need not be rebuilt.
            if (directory.parent == io.root.resolve("workspaces")) {
                locations[journal.workspaceId]?.add(journal.keyHash, manifestFiles)
            }
        } else {
            // Already published: the receipt's fingerprint must match the journal's.
            check(validateCommit(destination, journal.workspaceId, journal.keyHash).first.fingerprint == journal.fingerprint) { "Receipt conflict" }
        }
        // The file is deleted before its directory, since deleteIfExists fails on a non-empty
        // directory. A crash before this point leaves a journal that a later commit call finishes.
        journalDirectory.resolve("journal.json").also { io.guard(it) }.let(Files::deleteIfExists)
        io.guard(journalDirectory)
        Files.deleteIfExists(journalDirectory)
    }

    /**
     * The workspace id is the directory name; any invalid commit entry makes this throw.
     */
    private fun commits(directory: Path): List<Pair<CommitManifest, List<RecordEnvelope>>> =
        io.children(directory.resolve("commits")).map { validateCommitOnce(it, directory.fileName.toString(), it.fileName.toString()) }

    // Reuses an earlier validation while the receipt stamp and the listing
    // with file sizes are unchanged; otherwise validates again.
    private fun validateCommitOnce(directory: Path, ws: String, keyHash: String): Pair<CommitManifest, List<RecordEnvelope>> {
        val receipt = directory.resolve("receipt.json")
        fun observe(): CommitStamp? = runCatching {
            CommitStamp(Files.getLastModifiedTime(receipt, LinkOption.NOFOLLOW_LINKS).toMillis(), Files.size(receipt))
        }.getOrNull()
        // If the receipt cannot be stat'ed, the directory is fully validated and the result is not
        // cached.
        val before = observe() ?: return validateCommit(directory, ws, keyHash)
        fun directoryEntries(): List<Pair<String, Long>> = io.children(directory).map {
            // -1 marks a size that could not be read
            it.fileName.toString() to runCatching { Files.size(it) }.getOrDefault(-1L)
        }
        val listing = directoryEntries()
        // Normalized, so different spellings of the same directory share one entry.
        val key = directory.toAbsolutePath().normalize()
        val cached = validatedCommits[key]
            ?.takeIf { it.stamp == before && it.entries == listing }
        return cached?.records
            ?: validateCommit(directory, ws, keyHash).also { proven ->
                if (validatedCommits.size < VALIDATED_COMMIT_LIMIT) {
                    validatedCommits[key] = Proven(before, listing, proven)
                }
            }
    }

    private fun validateCommit(directory: Path, ws: String, keyHash: String): Pair<CommitManifest, List<RecordEnvelope>> {
        require(keyHash.matches(KEY_HASH))
        val manifest = readReceipt(directory.resolve("receipt.json"), ws, keyHash)
        // A receipt must list at least one file, and no ref twice.
        check(manifest.records.isNotEmpty() && manifest.records.map { it.ref }.distinct().size == manifest.records.size)
        val fileNames = manifest.records.associateWith { StoreIO.recordName(it.ref) }
        // Record file sizes are reported to StoreCost.
        val records = manifest.records.map { file ->
            StoreIO.validate(file.ref)
            val bytes = io.read(directory.resolve(fileNames.getValue(file)))
            StoreCost.onRecordBytes(bytes.size)
            // Each file's digest must equal the one in the receipt, so edited or swapped files are
            // rejected.
            check(StoreIO.digest(bytes) == file.sha256) { "Record hash mismatch" }
            val envelope = Json.decodeFromString(RecordEnvelope.serializer(), StoreIO.utf8(bytes))
            check(envelope.ref == file.ref)
            envelope
        }
        validateRecords(ws, records)
        // The directory must hold exactly the listed record files plus receipt.json.
        check(io.children(directory).map { it.fileName.toString() }.toSet() == fileNames.values.toSet() + "receipt.json") { "Unexpected commit files" }
        return manifest to records
    }

    /**
     * Through discardUnpublishedJournal, listing the journals can delete abandoned journal
     * directories.
     */
    private fun journals(directory: Path): List<WriteJournal> =
        io.children(directory.resolve("journals")).mapNotNull { entry ->
            // Journals already committed or never published are not loaded.
            if (retiredJournal(entry, directory) || discardUnpublishedJournal(entry, directory)) null
            else loadJournal(entry, directory.fileName.toString())
        }

    /**
     * Removes a journal directory whose journal.json was never written and that has no staging or
     * commit directory. It only goes ahead if every child is a .write-*.tmp file; an empty
     * directory also qualifies.
     */
    private fun discardUnpublishedJournal(entry: Path, workspace: Path): Boolean {
        val keyHash = entry.fileName.toString()
        if (!keyHash.matches(KEY_HASH) || !Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) return false
        val journal = entry.resolve("journal.json").also(io::guard)
        if (Files.exists(journal, LinkOption.NOFOLLOW_LINKS)) return false
        listOf("staging", "commits").forEach {
            val published = workspace.resolve(it).resolve(keyHash).also(io::guard)
            if (Files.exists(published, LinkOption.NOFOLLOW_LINKS)) return false
        }
        val children = io.children(entry)
        if (!children.all { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) && it.fileName.toString().startsWith(".write-") && it.fileName.toString().endsWith(".tmp") }) return false
        children.forEach(Files::delete); Files.delete(entry); return true
    }

    /**
     * true only once the matching commit validates; a damaged commit throws instead of returning
     * false.
     */
    private fun retiredJournal(entry: Path, workspace: Path): Boolean {
        val journal = entry.resolve("journal.json").also(io::guard)
        if (Files.exists(journal, LinkOption.NOFOLLOW_LINKS)) return false
        val commit = workspace.resolve("commits").resolve(entry.fileName).also(io::guard)
        if (!Files.exists(commit, LinkOption.NOFOLLOW_LINKS)) return false
        validateCommit(commit, workspace.fileName.toString(), entry.fileName.toString())
        return true
    }

    private fun loadJournal(directory: Path, ws: String): WriteJournal {
        val journal = Json.decodeFromString(
            WriteJournal.serializer(),
            io.text(directory.resolve("journal.json")),
        )
        // Workspace and key hash must match the directory, and keyHash and fingerprint must both
        // be 64 lowercase hex characters.
        check(journal.formatVersion == 1 && journal.workspaceId == ws && journal.keyHash == directory.fileName.toString() && journal.keyHash.matches(KEY_HASH) && journal.fingerprint.matches(KEY_HASH))
        // recordsSha256 is recomputed from the canonical JSON of the records and compared with the
        // stored value.
        check(StoreIO.digest(StoreIO.canonical(StoreIO.json.encodeToJsonElement(journal.records)).toByteArray(StandardCharsets.UTF_8)) == journal.recordsSha256) { "Journal hash mismatch" }
        validateRecords(ws, journal.records)
        return journal
    }

    private fun validateRecords(ws: String, records: List<RecordEnvelope>) {
        // Rejects an empty batch or one naming a ref twice.
        require(records.isNotEmpty() && records.map { it.ref }.distinct().size == records.size) { "Empty or duplicate batch" }
        records.forEach {
            StoreIO.validate(it.ref)
            require(it.workspaceId == ws && it.formatVersion == 1) { "Wrong workspace or format" }
            it.taskId?.let { taskId -> StoreIO.identity(taskId) }
            // createdAt must parse as OffsetDateTime; a value without a zone offset is rejected.
            runCatching { OffsetDateTime.parse(it.createdAt) }.getOrElse { throw IllegalArgumentException("Timestamp must include timezone") }
        }
    }

    private companion object {
        /**
         * Exactly 64 lowercase hex characters: commit and journal directory names and fingerprints
         * must match it.
         */
        val KEY_HASH = Regex("[a-f0-9]{64}")
        // Upper bound on memoized commit validations; once reached, further
        // validations are not cached.
        const val VALIDATED_COMMIT_LIMIT = 8192
    }
}
