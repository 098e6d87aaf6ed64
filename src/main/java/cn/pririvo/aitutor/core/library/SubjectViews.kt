/*
 * Mirrors a workspace's records as generated Markdown files in one directory per subject plus an
 * unclassified one, all written under the StoreIO lock. A managed.json manifest maps each
 * generated relative path to its content digest, so refresh can tell its own files from edited or
 * foreign ones. initialize only prepares directories; refresh projects every record through
 * LibraryProjection and rewrites the view.
 */
package cn.pririvo.aitutor.core.library

import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StoreIO
import cn.pririvo.aitutor.core.records.StudyRepository
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path

class SubjectViews(root: Path, private val records: StudyRepository, private val catalog: (String) -> SubjectCatalog) {
    private val io = StoreIO(root)
    fun initialize(workspaceId: String) {
        // Fails before any directory is created when the workspace yields no records.
        records.records(workspaceId).first()
        val subjectCatalog = catalog(workspaceId)
        io.locked {
            val base = io.directory(io.root.resolve(workspaceId))
            (subjectCatalog.names.keys + "unclassified").forEach { io.directory(base.resolve(it)) }
        }
    }

    fun refresh(workspaceId: String, changedRefs: List<RecordRef>) {
        val known = records.records(workspaceId, false).toList()
        // Every changed ref must already be among the workspace's records.
        require(changedRefs.all { ref -> known.any { it.ref == ref } })
        val subjectCatalog = catalog(workspaceId)
        val entries = LibraryProjection(subjectCatalog).entries(known)
        io.locked {
            val base = io.directory(io.root.resolve(workspaceId))
            val manifestPath = base.resolve("managed.json")
            (subjectCatalog.names.keys + "unclassified").forEach { io.directory(base.resolve(it)) }
            val oldManaged = if (Files.exists(manifestPath)) kotlinx.serialization.json.Json.decodeFromString<Map<String, String>>(io.text(manifestPath)) else emptyMap()
            val next = LinkedHashMap<String, String>()
            val bodies = LinkedHashMap<String, ByteArray>()
            entries.forEach { entry ->
                entry.subjects.forEach { subject ->
                    val safeTitle = Regex("").replace(entry.title, "_").trim(*charArrayOf()).take(24).ifEmpty { "" }
                    val stableIdentity = StoreIO.digest("${entry.record.ref.kind}:${entry.record.ref.id}".toByteArray())
                    val content = "# ${entry.title}${""}${entry.status}\n\n${entry.text}${"" + Json.encodeToString(RecordRef.serializer(), entry.record.ref)}\n"
                    val digest = StoreIO.digest(content.toByteArray())
                    // The file name carries the record identity and the content digest, so changed
                    // content lands at a new path and the old file is removed as stale.
                    val relative = "$subject/record-$safeTitle-$stableIdentity-$digest${""}"
                    next[relative] = digest
                    bodies[relative] = content.toByteArray()
                }
            }
            // Any managed file whose bytes no longer match its recorded digest stops the whole
            // refresh before anything is written.
            oldManaged.forEach { (relative, digest) ->
                val path = managedPath(base, relative)
                if (Files.exists(path) && StoreIO.digest(io.read(path)) != digest) {
                    error("Managed view was edited; preserve it and choose another name")
                }
            }
            next.keys.forEach { relative -> if (Files.exists(managedPath(base, relative)) && relative !in oldManaged) error("Unmanaged file occupies view path") }
            // Recording old and new paths together before writing bodies means an interrupted run
            // leaves every written file listed, so the next run does not reject it as unmanaged;
            // the final manifest keeps only next.
            io.write(manifestPath, Json.encodeToString(MapSerializer(String.serializer(), String.serializer()), oldManaged + next).toByteArray())
            bodies.forEach { (relative, body) -> io.write(managedPath(base, relative), body) }
            oldManaged.keys.filter { it !in next }.forEach { Files.deleteIfExists(managedPath(base, it)) }
            io.write(manifestPath, Json.encodeToString(MapSerializer(String.serializer(), String.serializer()), next).toByteArray())
        }
    }

    /**
     * Every manifest key passes through here, so a path that fails the pattern or the StoreIO
     * guard aborts the refresh.
     */
    private fun managedPath(base: Path, relative: String): Path {
        require(Regex("").matches(relative)) { "Invalid managed path" }
        return base.resolve(relative).also(io::guard)
    }
}
