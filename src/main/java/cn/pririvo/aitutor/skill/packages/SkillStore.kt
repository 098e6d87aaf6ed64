/*
 * Keeps installed skill bundles on disk under root/bundles/id/version/sha256. A JSON index, with a
 * backup copy, records which bundles are installed, which one is active, the previously active
 * one, and which bundle each task key is pinned to. Every public operation runs inside locked,
 * loads the index, re-validates the package it touches against its manifest hashes, and saves a
 * new index only when state changes. Installation copies a verified staging directory into a
 * temporary sibling of the target, validates it there, then moves it into place through fileOps.
 * Garbage collection renames unprotected bundles to .garbage- siblings before discarding them.
 */
package cn.pririvo.aitutor.skill.packages

import cn.pririvo.aitutor.skill.api.ContractCodec
import cn.pririvo.aitutor.skill.api.RuntimeCapabilities
import cn.pririvo.aitutor.skill.api.SkillManifest
import cn.pririvo.aitutor.skill.api.SkillRef
import cn.pririvo.aitutor.skill.api.TaskKey

import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.CharacterCodingException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.withLock
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

class SkillStore(
    root: Path,
    private val fileOps: FileOps = DefaultFileOps(),
) {
    /**
     * Normalised once, so every derived path (index files, lock file, bundle directories) is
     * absolute and free of "." or ".." segments.
     */
    private val root = root.toAbsolutePath().normalize()
    private val primary = this.root.resolve("active.json")
    private val backup = this.root.resolve("active.backup.json")

    init {
        // The symlink check runs before createDirectories, so a linked ancestor fails before
        // anything is created.
        guard(this.root)
        Files.createDirectories(this.root)
    }

    fun install(bundle: VerifiedBundle): SkillRef = locked {
        val ref = bundle.ref
        ActiveBundleIndex.validateRef(ref)
        val index = load()
        // Id and version are compared case-insensitively. An indexed ref equal to the incoming one
        // proceeds as a repeat install, while one differing only in case or in hash is a conflict.
        val existing = index.identities.firstOrNull { sameVersion(it, ref) }
        if (existing != null && existing != ref) throw BundleRejected("VERSION_CONFLICT")
        val target = packageDir(ref)
        guard(target)
        // A 64-hex sibling left on disk but absent from the index still conflicts. Names such as
        // .install- or .garbage- directories do not match the pattern and are ignored.
        if (target.parent.exists(LinkOption.NOFOLLOW_LINKS)) {
            // Another content hash under the same version directory is a conflict.
            Files.list(target.parent).use { stream ->
                if (stream.anyMatch { sibling ->
                        sibling.fileName.toString().matches(Regex("[a-f0-9]{64}")) &&
                            sibling != target
                    }
                ) throw BundleRejected("VERSION_CONFLICT")
            }
        }
        // An existing target is re-validated against the bundle's manifest instead of being copied
        // again, so repeated installs of the same bundle are idempotent.
        if (target.exists(LinkOption.NOFOLLOW_LINKS)) {
            validatePackage(target, ref, bundle.manifest)
        } else {
            Files.createDirectories(target.parent)
            // Staging lives in the same version directory as the target, so the final replace
            // moves a directory within one parent.
            val staging = Files.createTempDirectory(target.parent, ".install-")
            try {
                copyPackage(bundle.stagingDir, staging)
                validatePackage(staging, ref, bundle.manifest)
                fileOps.replace(staging, target)
            } finally {
                // Runs whether copy, validation or replace succeeded or threw.
                SafeArchive.discard(staging)
            }
        }
        // The index is rewritten only for a new ref, so a repeat install leaves it untouched.
        if (ref !in index.identities) {
            save(index.copy(identities = index.identities + ref))
        }
        ref
    }

    fun hasArchive(ref: SkillRef): Boolean = locked {
        val target = packageDir(ref)
        guard(target)
        // Returns false only when the directory is absent. A present directory that is unindexed
        // or fails validation makes requireInstalled throw instead.
        if (!target.exists(LinkOption.NOFOLLOW_LINKS)) return@locked false
        requireInstalled(load(), ref)
        true
    }

    fun exportArchive(ref: SkillRef, output: OutputStream) = locked {
        requireInstalled(load(), ref)
        val directory = packageDir(ref)
        // Closing the ZipOutputStream also closes the caller's output stream. Only regular files
        // become entries, sorted by path and named relative to the package with forward slashes.
        ZipOutputStream(output).use { zip ->
            Files.walk(directory).use { stream ->
                stream.filter { it.isRegularFile(LinkOption.NOFOLLOW_LINKS) }
                    .sorted()
                    .forEach { file ->
                    zip.putNextEntry(ZipEntry(directory.relativize(file).toString()
                        .replace('\\', '/')))
                    file.inputStream().use { input -> input.copyTo(zip) }
                    zip.closeEntry()
                }
            }
        }
    }

    fun bindImported(key: TaskKey, ref: SkillRef) = locked {
        val index = load()
        requireInstalled(index, ref)
        // Rebinding a key to the same ref passes and still saves; a different existing pin fails
        // with IllegalArgumentException.
        require(index.bindings[key] == null || index.bindings[key] == ref) { "Imported pin conflicts" }
        save(index.copy(bindings = index.bindings + (key to ref)))
    }

    fun activate(ref: SkillRef) = locked {
        val index = load()
        requireInstalled(index, ref)
        // Activating the already active ref changes nothing, so previous is not overwritten with
        // the current bundle.
        if (index.active != ref) save(index.copy(active = ref, previous = index.active))
    }

    fun installed(): List<SkillRef> = locked {
        load().let { index ->
            index.identities.filter { runCatching { requireInstalled(index, it) }.isSuccess }
        }
    }

    fun active(): SkillRef = locked {
        val index = load()
        val ref = checkNotNull(index.active) { "No active skill bundle" }
        requireInstalled(index, ref)
        ref
    }

    fun bind(key: TaskKey): SkillRef = locked {
        val index = load()
        // The first call pins the current active bundle. Example: active A, bind(k) saves k→A;
        // after activate(B), bind(k) still returns A.
        val ref = index.bindings[key] ?: checkNotNull(index.active) { "No active skill bundle" }
        requireInstalled(index, ref)
        if (key !in index.bindings) save(index.copy(bindings = index.bindings + (key to ref)))
        ref
    }

    fun bindContinuation(key: TaskKey, parent: TaskKey): SkillRef = locked {
        // A continuation must stay in its parent's workspace and cannot continue itself. Its pin
        // is inherited from the parent, which must already be bound.
        require(key.workspaceId == parent.workspaceId && key != parent)
        val index = load()
        val ref = checkNotNull(index.bindings[parent])
        requireInstalled(index, ref)
        require(index.bindings[key] == null || index.bindings[key] == ref)
        if (key !in index.bindings) save(index.copy(bindings = index.bindings + (key to ref)))
        ref
    }

    fun binding(key: TaskKey): SkillRef = locked {
        val index = load()
        // Unlike bind, an unbound key is an error here and no pin is created.
        val ref = checkNotNull(index.bindings[key]) { "Task has no skill binding" }
        requireInstalled(index, ref)
        ref
    }

    fun teaching(
        key: TaskKey,
        keys: TrustedKeys,
        caps: RuntimeCapabilities,
    ): TeachingBundle = locked {
        val index = load()
        val ref = checkNotNull(index.bindings[key]) { "Task has no skill binding" }
        requireInstalled(index, ref)
        val base = packageDir(ref)
        // requireInstalled has just checked these bytes' digest against ref.sha256; they are read
        // again here for signature verification.
        val manifestBytes = Files.readAllBytes(base.resolve("manifest.json"))
        val manifest = ContractCodec.decodeManifest(manifestBytes)
        val signature = base.resolve("signature.sig")
        val signatureLength = Files.size(signature)
        // The size is checked before the signature file is read into memory.
        require(signatureLength in 1..80) { "Invalid signature" }
        SignatureVerifier.verify(
            manifestBytes,
            Files.readAllBytes(signature),
            manifest.signerId,
            keys,
        )
        // Each required tool must be present with exactly the listed version. A missing tool
        // yields null, which never equals a version, so it fails.
        require(caps.supportsEngine(manifest) &&
            manifest.requiredTools.all { (name, version) -> caps.tools[name] == version }
        )
        TeachingBundleLoader().load(VerifiedBundle(ref, manifest, base))
    }

    fun rollback(): SkillRef = locked {
        val index = load()
        val previous = checkNotNull(index.previous) { "No previous skill bundle" }
        requireInstalled(index, previous)
        // Active and previous swap. Example: active B, previous A becomes active A, previous B, so
        // a second rollback returns to B.
        save(index.copy(active = previous, previous = index.active))
        previous
    }

    fun release(key: TaskKey) = locked {
        val index = load()
        if (key in index.bindings) save(index.copy(bindings = index.bindings - key))
    }

    fun collectGarbage(): Set<SkillRef> = locked {
        val index = load()
        // Refs retained by either the primary or the backup index are kept, so falling back to the
        // backup still finds its bundles.
        val protected = index.retained() + read(backup)?.second?.retained().orEmpty()
        val removed = mutableSetOf<SkillRef>()
        // Sweep leftovers of earlier interrupted removals first.
        index.identities.map { packageDir(it).parent }.toSet().forEach { versionDirectory ->
            guard(versionDirectory)
            if (Files.isDirectory(versionDirectory, LinkOption.NOFOLLOW_LINKS)) {
                Files.list(versionDirectory).use { stream ->
                    stream.filter {
                        it.fileName.toString().matches(
                            Regex("\\.garbage-[0-9a-f-]{36}")
                        )
                    }.forEach {
                        guard(it)
                        fileOps.discard(it)
                    }
                }
            }
        }
        (index.identities - protected).forEach { ref ->
            val target = packageDir(ref)
            guard(target)
            if (target.exists(LinkOption.NOFOLLOW_LINKS)) {
                // The package is moved aside before discarding, so an interruption leaves a
                // .garbage- directory for the next sweep rather than a partial package under its
                // hash name. A UUID string is 36 characters and matches the sweep pattern.
                val garbage = target.resolveSibling(".garbage-${UUID.randomUUID()}")
                guard(garbage)
                fileOps.replace(target, garbage)
                fileOps.discard(garbage)
                removed += ref
            }
        }
        removed
    }

    private fun packageDir(ref: SkillRef): Path {
        // The ref is validated before its fields become path segments.
        ActiveBundleIndex.validateRef(ref)
        return root.resolve("bundles").resolve(ref.id).resolve(ref.version).resolve(ref.sha256)
    }

    private fun sameVersion(first: SkillRef, second: SkillRef): Boolean =
        first.id.lowercase(Locale.ROOT) == second.id.lowercase(Locale.ROOT) &&
            first.version.lowercase(Locale.ROOT) == second.version.lowercase(Locale.ROOT)

    private fun requireInstalled(index: ActiveBundleIndex, ref: SkillRef) {
        val target = packageDir(ref)
        check(ref in index.identities && target.isDirectory(LinkOption.NOFOLLOW_LINKS)) {
            "Skill bundle is not installed"
        }
        // No expected manifest is passed, so only the on-disk contents are checked. Every file is
        // rehashed on each call.
        validatePackage(target, ref)
    }

    private fun load(): ActiveBundleIndex =
        read(primary)?.second
            ?: read(backup)?.second
            ?: if (primary.exists(LinkOption.NOFOLLOW_LINKS) || backup.exists(LinkOption.NOFOLLOW_LINKS)) {
                // An index file that exists but is unreadable is an error, never a silent fresh
                // start that the next save would write over it.
                error("No valid skill index")
            } else {
                ActiveBundleIndex()
            }

    private fun read(path: Path): Pair<ByteArray, ActiveBundleIndex>? {
        guard(path)
        if (!path.exists(LinkOption.NOFOLLOW_LINKS)) return null
        check(path.isRegularFile(LinkOption.NOFOLLOW_LINKS)) { "Index is not a regular file" }
        // Oversized or undecodable files count as absent, so load can fall back to the backup;
        // other I/O errors propagate.
        if (Files.size(path) > INDEX_LIMIT) return null
        val bytes = Files.readAllBytes(path)
        return try {
            bytes to ActiveBundleIndex.decode(bytes)
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: CharacterCodingException) {
            null
        }
    }

    private fun save(index: ActiveBundleIndex) {
        val bytes = index.encode()
        check(bytes.size <= INDEX_LIMIT) { "Skill index capacity exceeded" }
        // Keep the last readable index as the backup before overwriting the primary one.
        (read(primary) ?: read(backup))?.let { (old, _) -> fileOps.writeAtomic(backup, old) }
        fileOps.writeAtomic(primary, bytes)
    }

    // Serialises access within the process and, through a file lock, across processes.
    private fun <T> locked(block: () -> T): T {
        guard(root)
        // Keyed by the real path, so different spellings of one root share a lock. It is needed
        // because a second channel.lock() from another thread in the same JVM throws
        // OverlappingFileLockException rather than waiting.
        val lock = locks.computeIfAbsent(root.toRealPath()) { ReentrantLock() }
        lock.withLock {
            val lockFile = root.resolve("store.lock")
            guard(lockFile)
            // The file lock is released when the channel closes, after block returns or throws.
            return FileChannel.open(
                lockFile,
                java.nio.file.StandardOpenOption.CREATE,
                java.nio.file.StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS,
            ).use { channel ->
                channel.lock().use { block() }
            }
        }
    }

    private fun guard(path: Path) {
        // Every component from the path up to the filesystem root is checked. Example: if
        // root/bundles is a link, any bundle path beneath it fails.
        var current: Path? = path.toAbsolutePath().normalize()
        while (current != null) {
            check(!Files.isSymbolicLink(current)) {
                "Symbolic links are not permitted in skill storage"
            }
            current = current.parent
        }
    }

    private fun copyPackage(source: Path, target: Path) {
        guard(source)
        check(source.isDirectory(LinkOption.NOFOLLOW_LINKS)) { "Missing verified staging directory" }
        var totalBytes = 0L
        var files = 0
        Files.walk(source).use { stream ->
            stream.forEach { path ->
                guard(path)
                if (path != source) {
                    val relative = source.relativize(path).toString().replace('\\', '/')
                    // The relative path is checked before it is resolved against the target.
                    SafeArchive.checkPath(relative)
                    val destination = target.resolve(relative)
                    if (path.isDirectory(LinkOption.NOFOLLOW_LINKS)) Files.createDirectories(destination) else {
                        // Anything that is neither a directory nor a regular file, such as a link,
                        // is rejected.
                        if (!path.isRegularFile(LinkOption.NOFOLLOW_LINKS)) throw BundleRejected("INVALID_PATH")
                        files++
                        if (files > 4_096) throw BundleRejected("TOO_MANY_FILES")
                        Files.createDirectories(destination.parent)
                        // CREATE_NEW makes an already existing destination file an error.
                        path.inputStream(LinkOption.NOFOLLOW_LINKS).use { input ->
                            FileChannel.open(
                                destination,
                                java.nio.file.StandardOpenOption.CREATE_NEW,
                                java.nio.file.StandardOpenOption.WRITE,
                            ).use { channel ->
                                val buffer = ByteArray(8_192)
                                var fileBytes = 0L
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    fileBytes += read
                                    totalBytes += read
                                    // Limits are checked before each 8 KiB chunk is written, so
                                    // the chunk that crosses a limit is never written.
                                    if (fileBytes > SafeArchive.FILE_LIMIT ||
                                        totalBytes > SafeArchive.TOTAL_LIMIT
                                    ) {
                                        throw BundleRejected("EXPANDED_SIZE_LIMIT")
                                    }
                                    val byteBuffer = ByteBuffer.wrap(buffer, 0, read)
                                    // FileChannel.write may write only part of the buffer, hence
                                    // the loop.
                                    while (byteBuffer.hasRemaining()) channel.write(byteBuffer)
                                }
                                // Data is forced to storage before the directory is moved into
                                // place.
                                channel.force(true)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun validatePackage(
        directory: Path,
        ref: SkillRef,
        expectedManifest: SkillManifest? = null,
    ) {
        guard(directory)
        val manifestPath = directory.resolve("manifest.json")
        guard(manifestPath)
        // The manifest may be at most 1 MiB.
        if (!manifestPath.isRegularFile(LinkOption.NOFOLLOW_LINKS) ||
            Files.size(manifestPath) > 1 * 1024 * 1024
        ) {
            throw BundleRejected("INVALID_MANIFEST")
        }
        val manifestBytes = Files.readAllBytes(manifestPath)
        // The directory name, ref.sha256, must equal the digest of the manifest bytes, which ties
        // the path to the manifest content.
        if (ActiveBundleIndex.digest(manifestBytes) != ref.sha256) {
            throw BundleRejected("HASH_MISMATCH")
        }
        val manifest = ContractCodec.decodeManifest(manifestBytes)
        if (manifest.id != ref.id || manifest.version != ref.version ||
            (expectedManifest != null && manifest != expectedManifest)
        ) throw BundleRejected("IDENTITY_MISMATCH")
        val actualFiles = mutableSetOf<String>()
        Files.walk(directory).use { stream ->
            stream.forEach { path ->
                guard(path)
                if (path != directory && !path.isDirectory(LinkOption.NOFOLLOW_LINKS)) {
                    if (!path.isRegularFile(LinkOption.NOFOLLOW_LINKS)) throw BundleRejected("INVALID_PATH")
                    actualFiles += directory.relativize(path).toString().replace('\\', '/')
                }
            }
        }
        // The set must match exactly: every manifest entry plus manifest.json and signature.sig,
        // with nothing extra or missing. signature.sig is not hashed here.
        if (actualFiles != (manifest.files.keys + setOf("manifest.json", "signature.sig"))) {
            throw BundleRejected("FILE_SET_MISMATCH")
        }
        manifest.files.forEach { (path, expectedHash) ->
            SafeArchive.checkPath(path)
            val digest = MessageDigest.getInstance("SHA-256")
            directory.resolve(path).inputStream(LinkOption.NOFOLLOW_LINKS).use { input ->
                val buffer = ByteArray(8_192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Lowercase two-digit hex, so expected hashes must be lowercase to match.
            val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
            if (actualHash != expectedHash) throw BundleRejected("HASH_MISMATCH")
        }
    }

    companion object {
        /**
         * The same 16 MiB bound applies when reading and when saving an index.
         */
        private const val INDEX_LIMIT = 16 * 1024 * 1024
        /**
         * Shared by every SkillStore instance in the process.
         */
        private val locks = ConcurrentHashMap<Path, ReentrantLock>()
    }
}
