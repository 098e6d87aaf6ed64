/*
 * Manages temporary staging directories under a store root: create registers each new directory as
 * active, discard deletes its tree and unregisters it, and recoverLocked removes leftover matching
 * directories that are not active. locked serializes work per root with an in-process
 * ReentrantLock plus, at the outermost level, an exclusive lock on .backup.lock. The locks and
 * active set live in the companion, so every instance shares them.
 */
package cn.pririvo.aitutor.core.backup

import cn.pririvo.aitutor.core.records.StoreIO
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

internal class BackupStages(root: Path) {
    private val io = StoreIO(root)

    // 进程内按根目录可重入加锁；最外层再持有 .backup.lock 文件锁以排斥其他进程
    fun <T> locked(action: () -> T): T {
        val gate = locks.computeIfAbsent(io.root) { ReentrantLock() }
        gate.lock()
        try {
            // Only the outermost hold takes the file lock; nested calls skip it, because a second
            // overlapping FileChannel lock in the same JVM throws OverlappingFileLockException.
            if (gate.holdCount == 1) {
                val lock = io.root.resolve(".backup.lock").also(io::guard)
                FileChannel.open(lock, StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS).use { channel ->
                    channel.lock().use { return action() }
                }
            }
            return action()
        } finally {
            gate.unlock()
        }
    }

    fun recover(): Unit = locked { recoverLocked() }

    fun create(prefix: String): Path =
        Files.createTempDirectory(io.root, prefix).also { active.add(it) }

    fun discard(path: Path) = try {
        discardGuarded(path)
    } finally {
        active.remove(path)
    }

    fun recoverLocked() {
        // The whole name must match, so ".import-42" is removed but ".import-42a" is kept.
        io.children(io.root)
            .filter { Regex("""\.(backup|import|workspace-import|delete-build)-[0-9]+""").matches(it.fileName.toString()) }
            .filter { Files.isDirectory(it, LinkOption.NOFOLLOW_LINKS) }
            .filter { it !in active }
            .forEach(::discardGuarded)
    }

    private fun discardGuarded(path: Path) {
        io.guard(path)
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return
        val paths = Files.walk(path).use { it.iterator().asSequence().toList() }
        // Every path is checked by guard before any deletion starts.
        paths.forEach(io::guard)
        // Deepest paths go first, so "a/b/c" (3 names) is deleted before "a/b" (2) and each
        // directory is empty when it is deleted.
        paths.sortedByDescending { it.nameCount }.forEach(Files::delete)
    }

    companion object {
        private val locks = ConcurrentHashMap<Path, ReentrantLock>()
        private val active: ConcurrentHashMap.KeySetView<Path, Boolean> = ConcurrentHashMap.newKeySet()
    }
}
