/*
 * Keeps each workspace's imported assets as directories holding a content file and an asset.json
 * descriptor. Imports stream the input into a fresh staging directory, hashing as they write, then
 * atomically move it under the asset id, so a reader finds either no asset directory or a complete
 * one. Reads pass through verified, which rechecks scope and hash first. Import, resolve and open
 * run inside io.locked.
 */
package cn.pririvo.aitutor.core.records

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class AssetStore(root: Path) {
    private val io = StoreIO(root)

    fun importAsset(
        workspaceId: String,
        input: InputStream,
        mimeType: String,
        idempotencyKey: String? = null,
    ): AssetRef =
        io.locked {
            // The MIME type must be one type/subtype token pair, such as "image/png"; parameters
            // like "; charset=utf-8" are rejected.
            require(Regex("[a-zA-Z0-9!#$&^_.+-]+/[a-zA-Z0-9!#$&^_.+-]+").matches(mimeType)) { "Invalid MIME type" }
            val root = io.workspace(workspaceId)
            io.recoverAssetStages(root)
            // An idempotency key gives a name-based UUID of "workspaceId:key", so a retried import
            // gets the same id; otherwise each import gets a random id.
            val id =
                idempotencyKey?.let {
                    StoreIO.identity(it)
                    UUID.nameUUIDFromBytes("$workspaceId:$it".toByteArray()).toString()
                } ?: UUID.randomUUID().toString()
            val assets = io.directory(root.resolve("assets"))
            // Staging sits inside assets, so the final ATOMIC_MOVE is a rename within one parent
            // directory.
            val stage = io.directory(assets.resolve(".import-${UUID.randomUUID()}"))
            val content = stage.resolve("content")
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                // CREATE_NEW fails if the file exists.
                FileChannel.open(content, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)
                    .use { channel ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val size = input.read(buffer)
                            if (size < 0) break
                            // A zero-byte read is skipped, not taken as end of stream; only -1
                            // ends the loop.
                            if (size == 0) continue
                            digest.update(buffer, 0, size)
                            val bytes = ByteBuffer.wrap(buffer, 0, size)
                            // A channel write may take fewer bytes than remain, so it repeats
                            // until the buffer is drained.
                            while (bytes.hasRemaining()) channel.write(bytes)
                        }
                        channel.force(true)
                    }
                // Each digest byte becomes two lowercase hex digits, 64 characters in all.
                val sha = digest.digest().joinToString("") { "%02x".format(it) }
                // An existing directory means a replayed idempotent import: the stored asset is
                // re-verified and returned only if its hash and MIME type match this upload.
                if (Files.exists(assets.resolve(id), LinkOption.NOFOLLOW_LINKS)) {
                    val existing = verified(workspaceId, id)
                    existing.second.close()
                    if (existing.first.sha256 != sha || existing.first.mimeType != mimeType) {
                        error("Asset idempotency conflict")
                    }
                    return@locked existing.first
                }
                val ref = AssetRef(id, workspaceId, "assets/$id/content", sha, mimeType)
                io.write(stage.resolve("asset.json"), StoreIO.canonical(StoreIO.json.encodeToJsonElement(AssetRef.serializer(), ref)).encodeToByteArray())
                Files.move(stage, assets.resolve(id), StandardCopyOption.ATOMIC_MOVE)
                ref
            } finally {
                // After a successful move the stage is gone, so this cleanup runs on failure or a
                // replay return.
                if (Files.exists(stage, LinkOption.NOFOLLOW_LINKS)) {
                    io.children(stage).forEach { Files.delete(it) }
                    Files.delete(stage)
                }
            }
        }

    fun resolve(workspaceId: String, assetId: String): AssetRef = io.locked { verified(workspaceId, assetId).also { it.second.close() }.first }

    /**
     * The caller owns and must close the returned stream.
     */
    fun open(workspaceId: String, assetId: String): InputStream = io.locked { verified(workspaceId, assetId).second }

    /**
     * Alias records map old paths, also tried with backslashes turned into slashes, to serialized
     * refs; no match gives null, duplicates collapse, and distinct refs fail as ambiguous.
     */
    fun resolveLegacyPath(workspaceId: String, path: String): AssetRef? {
        val matches =
            StudyRepository(io.root)
                .records(workspaceId)
                .asSequence()
                .filter { it.ref.kind == "asset-aliases" }
                .mapNotNull { it.payload["aliases"] as? JsonObject }
                .mapNotNull { it[path] ?: it[path.replace('\\', '/')] }
                .toList()
        if (matches.isEmpty()) return null
        val refs = matches.map { Json.decodeFromJsonElement(AssetRef.serializer(), it) }.distinct()
        require(refs.size == 1) { "Ambiguous imported asset path" }
        val matched = refs.single()
        require(matched.workspaceId == workspaceId)
        return resolve(workspaceId, matched.id).also { require(it.sha256 == matched.sha256) }
    }

    /**
     * The descriptor must name this workspace, id and content path, and the whole file must hash
     * to its SHA-256 before a fresh stream is opened.
     */
    private fun verified(workspaceId: String, assetId: String): Pair<AssetRef, InputStream> {
        StoreIO.identity(assetId)
        val directory = io.workspace(workspaceId).resolve("assets").resolve(assetId)
        io.guard(directory)
        val ref = Json.decodeFromString(AssetRef.serializer(), io.text(directory.resolve("asset.json")))
        check(ref.workspaceId == workspaceId && ref.id == assetId && ref.relativePath == "assets/$assetId/content") { "Asset scope mismatch" }
        val content = directory.resolve("content")
        io.guard(content)
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(content, LinkOption.NOFOLLOW_LINKS).use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val size = input.read(buffer)
                if (size < 0) break
                digest.update(buffer, 0, size)
            }
        }
        check(digest.digest().joinToString("") { "%02x".format(it) } == ref.sha256) { "Asset hash mismatch" }
        return ref to Files.newInputStream(content, LinkOption.NOFOLLOW_LINKS)
    }
}
