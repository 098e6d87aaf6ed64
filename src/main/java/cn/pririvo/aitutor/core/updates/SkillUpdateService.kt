/*
 * Installs, activates and rolls back skill bundles in a SkillStore, and writes a JSON audit event
 * under a storage root for each outcome. Each install works in a fresh job- directory. The archive
 * comes from a local stream or from HttpsSkillSource, is verified, checked against the remote
 * offer, loaded and then stored, and the directory is discarded in a finally block. Calls that
 * change state share one lock for the whole process. The constructor refuses a root reached
 * through a symbolic link and clears job directories left behind by earlier runs.
 */
package cn.pririvo.aitutor.core.updates

import cn.pririvo.aitutor.skill.api.RuntimeCapabilities
import cn.pririvo.aitutor.skill.api.SkillRef
import cn.pririvo.aitutor.skill.packages.BundleVerifier
import cn.pririvo.aitutor.skill.packages.DefaultFileOps
import cn.pririvo.aitutor.skill.packages.SafeArchive
import cn.pririvo.aitutor.skill.packages.SkillStore
import cn.pririvo.aitutor.skill.packages.TeachingBundleLoader
import cn.pririvo.aitutor.skill.packages.TrustedKeys
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SkillUpdateService(
    private val store: SkillStore,
    private val source: HttpsSkillSource,
    private val keys: TrustedKeys,
    private val caps: RuntimeCapabilities,
    root: Path,
) {
    /**
     * The root is made absolute and normalized so guard walks every real ancestor and
     * recoverTemporary lists the same directory that install creates jobs in.
     */
    private val root = root.toAbsolutePath().normalize()

    init {
        synchronized(lock) {
            guard()
            Files.createDirectories(this.root)
            recoverTemporary()
        }
    }

    /**
     * The caller owns and closes the stream. At most ZIP_LIMIT bytes are copied before the copy
     * fails with ZIP_TOO_LARGE.
     */
    fun installLocal(uriStream: InputStream): SkillRef = synchronized(lock) {
        install("local", null) { temp ->
            val zip = temp.resolve("local.zip")
            Files.newOutputStream(zip).use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var total = 0L
                while (true) {
                    val count = uriStream.read(buffer)
                    if (count < 0) break
                    total += count
                    require(total <= SafeArchive.ZIP_LIMIT) { "ZIP_TOO_LARGE" }
                    output.write(buffer, 0, count)
                }
            }
            zip
        }
    }

    fun installRemote(offer: UpdateOffer): SkillRef = synchronized(lock) {
        install(offer.url, offer) { temp -> source.download(offer, temp) }
    }

    fun activate(ref: SkillRef) = synchronized(lock) {
        store.activate(ref)
        audit("activate", "installed", ref, "ok")
    }

    fun rollback(): SkillRef = synchronized(lock) {
        store.rollback().also { audit("rollback", "installed", it, "ok") }
    }

    fun active(): SkillRef = store.active()

    fun collectGarbage(): Set<SkillRef> = synchronized(lock) { store.collectGarbage() }

    fun installed(): List<SkillRef> = store.installed()

    private fun install(origin: String, offer: UpdateOffer?, obtain: (Path) -> Path): SkillRef {
        guard()
        val temp = Files.createTempDirectory(root, "job-")
        try {
            try {
                val zip = obtain(temp)
                val bundle = BundleVerifier().verify(zip, temp.resolve("verify"), keys, caps)
                if (offer != null) {
                    // An archive whose id, version, manifest hash, signer or engine range differs
                    // from the offer it was downloaded for is rejected before it is loaded or
                    // stored.
                    require(bundle.ref == SkillRef(offer.id, offer.version, offer.manifestSha256) &&
                        bundle.manifest.signerId == offer.signerId &&
                        bundle.manifest.engineMin == offer.engineMin &&
                        bundle.manifest.engineMax == offer.engineMax) { "INDEX_BUNDLE_MISMATCH" }
                }
                TeachingBundleLoader().load(bundle)
                return store.install(bundle).also { audit("install", origin, it, "ok") }
            } catch (error: Exception) {
                // Failures are logged without a ref and rethrown, and the finally block below
                // still removes the job directory.
                audit("install", origin, null, "failed")
                throw error
            }
        } finally {
            DefaultFileOps().discard(temp)
        }
    }

    private fun audit(action: String, origin: String?, ref: SkillRef?, result: String) {
        val event = buildJsonObject {
            put("action", action)
            put("source", origin)
            put("time", OffsetDateTime.now().toString())
            put("result", result)
            // Failed installs pass no ref, so their events carry only action, source, time and
            // result.
            if (ref != null) { put("id", ref.id); put("version", ref.version); put("sha256", ref.sha256) }
        }
        // A random UUID in each file name gives every event its own file, so events do not
        // overwrite one another.
        DefaultFileOps().writeAtomic(root.resolve("event-${UUID.randomUUID()}.json"), event.toString().toByteArray())
    }

    private fun recoverTemporary() {
        // This runs only in the constructor while holding the lock, so no install in this process
        // can be using a matching job- directory at that moment.
        Files.list(root).use { paths ->
            paths.filter { it.fileName.toString().matches(Regex("job-[A-Za-z0-9-]+")) }
                .forEach { DefaultFileOps().discard(it) }
        }
    }

    // Refuses storage reached through a symbolic link anywhere on the path.
    private fun guard() {
        var cursor: Path? = root
        while (cursor != null) {
            require(!Files.isSymbolicLink(cursor)) { "UNSAFE_UPDATE_STORAGE" }
            cursor = cursor.parent
        }
    }

    /**
     * The lock sits in the companion object, so every instance in the process shares it even when
     * the roots differ. active and installed read without taking it.
     */
    companion object { private val lock = Any() }
}
