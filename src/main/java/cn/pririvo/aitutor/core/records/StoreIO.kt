/*
 * StoreIO keeps file access inside one private root directory. Each read, write and listing first
 * calls guard, which rejects paths outside the root and any existing path component that is a
 * symbolic link. locked serializes callers on the same root with an in-process lock plus an OS
 * lock on .store.lock, and while held it caches verified paths in checkedPaths so repeated guards
 * stop early. Writes reach their target only through a synced temp file moved atomically into
 * place.
 */
package cn.pririvo.aitutor.core.records

import cn.pririvo.aitutor.skill.packages.SafeArchive
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer

internal class StoreIO(root: Path) {
  val root: Path = root.toAbsolutePath().normalize()
  /**
   * Non-null only inside locked; outside it every guard re-checks the whole ancestor chain.
   */
  private var checkedPaths: MutableSet<Path>? = null

  init { guard(this.root); Files.createDirectories(this.root) }
  fun <T> locked(action: () -> T): T {
    // Keyed by normalized root in the shared map, so separate instances on one root make threads
    // of this process queue before taking the file lock.
    val lock = locks.computeIfAbsent(root) { ReentrantLock() }
    lock.withLock {
      val lockFile = root.resolve(".store.lock"); guard(lockFile)
      FileChannel.open(
        lockFile,
        StandardOpenOption.CREATE,
        StandardOpenOption.WRITE,
        LinkOption.NOFOLLOW_LINKS)
        .use { channel -> channel.lock().use { checkedPaths = mutableSetOf(); try { return action() } finally { checkedPaths = null } } }
    }
  }

  fun guard(path: Path) {
    val abs = path.toAbsolutePath().normalize()
    // Ancestors of the root pass too, so guard(root) succeeds even though the walk below climbs
    // above it.
    require(abs.startsWith(root) || root.startsWith(abs)) { "Path outside private root" }
    var current: Path? = abs
    while (current != null) {
      // A cached path's existing ancestors were verified in the same upward walk, so checking can
      // stop here.
      if (checkedPaths?.contains(current) == true) return
      if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
        StoreCost.onRealPath()
        // toRealPath resolves links in every component, so equality proves none is a link;
        // nonexistent tails are skipped but their nearest existing ancestor is still checked.
        require(!Files.isSymbolicLink(current) && current.toRealPath() == current) { "Linked paths are forbidden" }
        checkedPaths?.add(current)
      }
      current = current.parent
    }
  }
  fun workspace(id: String): Path {
    // The round-trip demands lowercase canonical form: an uppercase UUID parses but prints
    // lowercase, so it is rejected.
    require(runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false)) { "Invalid workspace ID" }
    val path = root.resolve("workspaces").resolve(id); guard(path)
    // A leftover ".delete-" sibling is moved back if the workspace is gone, otherwise discarded.
    val tombstone = path.resolveSibling(".delete-$id"); if (Files.exists(tombstone, LinkOption.NOFOLLOW_LINKS)) { guard(tombstone); if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) Files.move(tombstone, path, StandardCopyOption.ATOMIC_MOVE) else SafeArchive.discard(tombstone) }
    val manifest = Json.parseToJsonElement(text(path.resolve("workspace.json"))).jsonObject
    // A missing id or formatVersion gives null and fails the check.
    check(manifest["id"]?.jsonPrimitive?.content == id && manifest["formatVersion"]?.jsonPrimitive?.int == 1) { "Invalid workspace" }
    return path
  }
  fun recoverAssetStages(workspace: Path) =
    children(workspace.resolve("assets"))
      .filter { ASSET_IMPORT_STAGE.matches(it.fileName.toString()) && Files.isDirectory(it, LinkOption.NOFOLLOW_LINKS) }
      .forEach { stale ->
        val paths = Files.walk(stale).use { it.iterator().asSequence().toList() }
        // Every entry is guarded before anything is deleted, so one link aborts the whole cleanup.
        paths.forEach { guard(it) }
        // Deepest paths go first, so each directory is already empty when deleted.
        paths.sortedByDescending { it.nameCount }.forEach(Files::delete)
      }
  fun directory(path: Path): Path = path.also { guard(it); Files.createDirectories(it) }
  fun children(path: Path): List<Path> {
    guard(path)
    StoreCost.onListing()
    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return emptyList()
    // Sorted for a stable order; guarding each child rejects the listing if any entry is a link.
    return Files.list(path).use { streams -> streams.sorted().iterator().asSequence().toList() }
      .onEach(::guard)
  }
  fun read(path: Path): ByteArray {
    guard(path)
    check(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
    return Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS).use { it.readBytes().also { bytes -> StoreCost.onFileRead(bytes.size) } }
  }
  fun text(path: Path) = utf8(read(path))
  fun write(path: Path, bytes: ByteArray, beforePublish: () -> Unit = {}) {
    guard(path); directory(path.parent)
    // The temp file sits in the target's directory, keeping the atomic move a same-filesystem
    // rename.
    val temp = Files.createTempFile(path.parent, ".write-", ".tmp")
    try {
      FileChannel.open(temp, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS).use { channel ->
        ByteBuffer.wrap(bytes).let { buffer -> while (buffer.hasRemaining()) channel.write(buffer) }
        // Data is synced before publishing, so the target never shows partly written content.
        channel.force(true)
      }
      // If this throws, the target is untouched and the temp file is removed below.
      beforePublish()
      Files.move(temp, path, StandardCopyOption.ATOMIC_MOVE)
    } finally {
      // After a successful move the temp path is gone, so this does nothing.
      Files.deleteIfExists(temp)
    }
  }
  companion object {
    private const val HEX = "0123456789abcdef"
    val json = Json { encodeDefaults = true }
    private val locks = ConcurrentHashMap<Path, ReentrantLock>()
    /**
     * 1 to 200 characters starting with a letter or digit, so no leading dot or dash.
     */
    private val IDENTITY = Regex("[A-Za-z0-9][A-Za-z0-9_.-]{0,199}")
    /**
     * Matches ".import-" plus 36 hex or hyphen characters, the length of a UUID string.
     */
    private val ASSET_IMPORT_STAGE = Regex("\\.import-[0-9a-f-]{36}")
    fun identity(value: String) { require(IDENTITY.matches(value)) { "Invalid opaque ID" } }
    fun validate(ref: RecordRef) { identity(ref.kind); identity(ref.id); require(ref.revision > 0) }
    /**
     * The name is 64 hex digits of the ref's JSON hash plus ".json".
     */
    fun recordName(ref: RecordRef) = digest(Json.encodeToString(RecordRef.serializer(), ref).toByteArray()) + ".json"
    fun digest(bytes: ByteArray): String {
      return MessageDigest.getInstance("SHA-256").digest(bytes).also { StoreCost.onHash() }
        .joinToString("") { byte -> val n = byte.toInt() and 255; "${HEX[n ushr 4]}${HEX[n and 15]}" }
    }
    // Serializes JSON with object keys sorted, so equal values give equal text.
    fun canonical(value: JsonElement): String = when (value) {
      is JsonObject -> value.entries.sortedBy { it.key }.joinToString(",", "{", "}") { "${JsonPrimitive(it.key)}:${canonical(it.value)}" }
      is JsonArray -> value.joinToString(",", "[", "]") { canonical(it) }
      else -> value.toString()
    }
    /**
     * Canonical key order makes equal values produce identical bytes for hashing.
     */
    inline fun <reified T> bytes(value: T): ByteArray = canonical(json.encodeToJsonElement(json.serializersModule.serializer<T>(), value)).toByteArray()
    /**
     * Malformed or unmappable bytes throw instead of becoming replacement characters.
     */
    fun utf8(bytes: ByteArray) = Charsets.UTF_8.newDecoder()
      .onMalformedInput(CodingErrorAction.REPORT)
      .onUnmappableCharacter(CodingErrorAction.REPORT)
      .decode(ByteBuffer.wrap(bytes)).toString()
  }
}
