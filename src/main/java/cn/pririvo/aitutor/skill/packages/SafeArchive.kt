package cn.pririvo.aitutor.skill.packages

import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.Comparator
import java.util.zip.CRC32
import org.apache.commons.compress.archivers.zip.ZipFile

/**
 * Path-based ZIP reader: stream-spool the ZIP to a fixed snapshot, extract from it with limits.
 *
 * The ZIP is SPOOLED from `zip` to a fixed snapshot that every later step reads. `zip` is a
 * mutable source — never treat it as stable: the single snapshot is what keeps TOCTOU impossible.
 * Everything is built in a fresh temp dir under `stagingRoot` and discarded on any rejection.
 */
object SafeArchive {
    private const val COUNT_LIMIT = 4096
    internal const val TOTAL_LIMIT = 256L * 1024 * 1024
    internal const val ZIP_LIMIT = 64L * 1024 * 1024
    internal const val FILE_LIMIT = 32L * 1024 * 1024
    private val reserved = Regex(
        "(?i)^(con|prn|aux|nul|com[1-9]|lpt[1-9])(\\..*)?$"
    )

    /**
     * Spool `zip` to a fixed snapshot, build `<stagingRoot>/bundle-*`, return it.
     * Throws [BundleRejected] on any violation; discards its own output on failure. The caller may
     * additionally [discard] this dir. On success the caller owns the returned dir.
     */
    fun extract(zip: Path, stagingRoot: Path): Path {
        var bundle: Path? = null
        var snapshot: Path? = null
        return try {
            // Stream-spool `zip` to a bounded snapshot. Check the source size FIRST (cheap)
            // without reading it, then cap the streamed copy by counting the bytes read
            // from `zip` — never `Files.size(snapshot)`, and never by writing first and deleting
            // after: an oversized ZIP must not transiently fill storage.
            if (Files.size(zip) > ZIP_LIMIT) throw BundleRejected("ZIP_TOO_LARGE")
            // Reject a staging root if it or any of its ancestors is a symlink.
            val root = stagingRoot.toAbsolutePath().normalize()
            var check: Path? = root
            while (check != null) {
                if (Files.isSymbolicLink(check)) throw BundleRejected("UNSAFE_STAGING")
                check = check.parent
            }
            Files.createDirectories(root)
            bundle = Files.createTempDirectory(root, "bundle-")
            snapshot = Files.createTempFile(root, "archive-", ".zip")
            Files.newInputStream(zip).use { input ->
                Files.newOutputStream(snapshot).use { out ->
                    val buf = ByteArray(8192)
                    var copied = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        copied += n;
                        if (copied > ZIP_LIMIT) throw BundleRejected("ZIP_TOO_LARGE")
                        out.write(buf, 0, n)
                    }
                }
            }
            // Validate the central directory structure before handing the snapshot to the
            // archive parser.
            checkCentralDirectory(snapshot)
            ZipFile.builder().setPath(snapshot).get().use { zipFile ->

                // INVALID_PATH must win over DUPLICATE_ENTRY: a separator spelling is unsafe, not
                // merely a duplicate. The path is classified before the case-insensitive
                // duplicate check.
                val seen = mutableSetOf<String>()
                val seenCase = mutableMapOf<String, String>()
                var declaredTotal = 0L
                val snapshotEntries = zipFile.entries
                var count = 0
                while (snapshotEntries.hasMoreElements()) {
                    val entry = snapshotEntries.nextElement()
                    count++
                    if (count > COUNT_LIMIT) throw BundleRejected("TOO_MANY_FILES")
                    val decodedPath = try {
                        entry.getRawName().decodeToString(throwOnInvalidSequence = true)
                    } catch (_: Exception) {
                        throw BundleRejected("INVALID_PATH")
                    }
                    val name = if (entry.isDirectory()) decodedPath.removeSuffix("/") else decodedPath
                    checkPath(name)
                    if (decodedPath != entry.getName()
                    ) throw BundleRejected("INVALID_PATH")
                    val key = name.lowercase()
                    if (!seen.add(key)) throw BundleRejected("DUPLICATE_ENTRY")
                    // Check Unix mode type, not just `isUnixSymlink`: a POSIX special-file entry
                    // (FIFO/socket/device) is rejected (UNSAFE_ENTRY) even when its ZIP directory
                    // bit is correct, before its input is ever opened. No type bits → accepted.
                    val type = entry.getUnixMode() and 0xF000
                    val regular = 0x8000
                    val directory = 0x4000
                    if (entry.isUnixSymlink() || (type != 0 && type != if (entry.isDirectory()) directory else regular)
                    ) throw BundleRejected("UNSAFE_ENTRY")
                    // An entry whose data cannot be read (e.g. encrypted or an unsupported
                    // compression method) is rejected here, before it is ever opened.
                    if (!zipFile.canReadEntryData(entry)) throw BundleRejected("UNSAFE_ENTRY")
                    var currentPath = ""
                    name.split('/').forEach { component: String ->
                        currentPath = if (currentPath.isEmpty()) component else "$currentPath/$component"
                        val prior = seenCase.putIfAbsent(currentPath.lowercase(), currentPath)
                        if (prior != null && prior != currentPath) throw BundleRejected("DUPLICATE_ENTRY")
                    }
                    val target = bundle.resolve(name)
                    if (entry.isDirectory()) {
                        // A directory entry may never carry a payload: reject a nonzero ZIP size
                        // or a nonzero CRC.
                        if (entry.getSize() != 0L || entry.getCrc() != 0L) throw BundleRejected("UNSAFE_ENTRY")
                        Files.createDirectories(target)
                        continue
                    }
                    Files.createDirectories(target.parent)
                    // The ZIP central directory is attacker controlled and can declare size zero
                    // for a large entry, so the byte caps are enforced against what this copy
                    // loop actually reads, independently of the declared size. The byte count and
                    // CRC32 are compared with the entry's metadata afterwards. No timestamps/mode
                    // are restored from the ZIP; files are opened with
                    // `StandardOpenOption.CREATE_NEW`, so a duplicate path can never replace an
                    // already-extracted file.
                    val crc = CRC32()
                    val actual = zipFile.getInputStream(entry).use { input ->
                        Files.newOutputStream(target, StandardOpenOption.CREATE_NEW).use { out ->
                            val buf = ByteArray(8192)
                            var copied = 0L
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                copied += n
                                declaredTotal += n
                                if (copied > FILE_LIMIT) throw BundleRejected("FILE_TOO_LARGE")
                                if (declaredTotal > TOTAL_LIMIT) throw BundleRejected("ARCHIVE_TOO_LARGE")
                                crc.update(buf, 0, n)
                                out.write(buf, 0, n)
                            }
                            copied
                        }
                    }
                    if (actual != entry.getSize() || crc.value != entry.getCrc()) {
                        throw BundleRejected("INVALID_ARCHIVE")
                    }
                }
            }
            // The ZipFile is closed by now; the snapshot is no longer needed.
            Files.delete(snapshot)
            bundle
        } catch (e: Exception) {
            // Discard partial output and normalise to BundleRejected.
            // A `discard`/`deleteIfExists` that itself throws must never replace the real rejection
            // reason — it is recorded as a suppressed exception instead.
            val rejection = e as? BundleRejected ?: BundleRejected("INVALID_ARCHIVE").apply { initCause(e) }
            bundle?.let {
                try {
                    discard(it)
                } catch (cleanupError: Exception) {
                    rejection.addSuppressed(cleanupError)
                }
            }
            snapshot?.let {
                try {
                    Files.deleteIfExists(it)
                } catch (cleanupError: Exception) {
                    rejection.addSuppressed(cleanupError)
                }
            }
            throw rejection
        }
    }

    private fun checkCentralDirectory(snapshot: Path) {
        RandomAccessFile(snapshot.toFile(), "r").use { raw ->
            val size = raw.length();
            if (size < 22) throw BundleRejected("INVALID_ARCHIVE")
            val boundedTail = minOf(size, 65557L).toInt()
            val tail = ByteArray(boundedTail)
            val tailOffset = size - boundedTail
            raw.seek(tailOffset)
            raw.readFully(tail)
            val eocdRelative = ((boundedTail - 22) downTo 0).firstOrNull {
                readU32(tail, it) == 0x06054b50L
            } ?: throw BundleRejected("INVALID_ARCHIVE")
            if (eocdRelative + 22 + readU16(tail, eocdRelative + 20) != boundedTail) {
                throw BundleRejected("INVALID_ARCHIVE")
            }
            val eocd = tailOffset + eocdRelative
            // Reject a ZIP64 end-of-central-directory locator.
            if (eocd >= 20) {
                raw.seek(eocd - 20)
                if (raw.readInt() == 0x504b0607) throw BundleRejected("INVALID_ARCHIVE")
            }
            val count = readU16(tail, eocdRelative + 10)
            if (count > COUNT_LIMIT) throw BundleRejected("TOO_MANY_FILES")
            // Reject multi-disk archives: both disk numbers must be zero and the entry count on
            // this disk must equal the total.
            if (readU16(tail, eocdRelative + 4) != 0 || readU16(tail, eocdRelative + 6) != 0 ||
                readU16(tail, eocdRelative + 8) != count
            ) throw BundleRejected("INVALID_ARCHIVE")
            val centralSize = readU32(tail, eocdRelative + 12)
            val centralOffset = readU32(tail, eocdRelative + 16)
            if (centralOffset + centralSize != eocd.toLong()) throw BundleRejected("INVALID_ARCHIVE")
            raw.seek(centralOffset)
            var seen = 0;
            val header = ByteArray(46)
            while (raw.filePointer < eocd.toLong()) {
                if (++seen > COUNT_LIMIT) throw BundleRejected("TOO_MANY_FILES")
                if (eocd.toLong() - raw.filePointer < 46) throw BundleRejected("INVALID_ARCHIVE")
                raw.readFully(header)
                if (readU32(header, 0) != 0x02014b50L || readU16(header, 34) != 0) {
                    throw BundleRejected("INVALID_ARCHIVE")
                }
                val next = raw.filePointer + readU16(header, 28) + readU16(header, 30) + readU16(header, 32)
                if (next > eocd) throw BundleRejected("INVALID_ARCHIVE")
                raw.seek(next)
            }
            if (seen != count) throw BundleRejected("INVALID_ARCHIVE")
        }
    }

    private fun readU16(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xff) or ((bytes[offset + 1].toInt() and 0xff) shl 8)

    private fun readU32(bytes: ByteArray, offset: Int): Long =
        readU16(bytes, offset).toLong() or (readU16(bytes, offset + 2).toLong() shl 16)

    fun checkPath(name: String) {
        if (name.isEmpty() || name.length > 512 || name.contains('\\') || name.contains(':'))
            throw BundleRejected("INVALID_PATH")
        for (component in name.split('/')) {
            if (component.isEmpty() || component == "." || component == ".." ||
                component.endsWith('.') || component.endsWith(' ') || reserved.matches(component)
            ) throw BundleRejected("INVALID_PATH")
            // Reject ISO control characters AND Windows-reserved characters.
            if (component.any { it.isISOControl() || it in "<>:\"/\\|?*" }) {
                throw BundleRejected("INVALID_PATH")
            }
        }
    }

    /** Recursive cleanup of a partial bundle. */
    fun discard(dir: Path) {
        // Existence is checked without following symlinks.
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) return
        Files.walk(dir).use {
            it.sorted(Comparator.reverseOrder()).forEach { p -> Files.deleteIfExists(p) }
        }
    }
}
