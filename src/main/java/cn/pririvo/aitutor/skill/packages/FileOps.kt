/*
 * Writes the bytes to a temporary file in the target's directory, forces it to disk, then replace
 * runs the beforeReplace hook and atomically moves the file over the target. The temporary file is
 * deleted afterwards, which does nothing once the move has succeeded.
 */
package cn.pririvo.aitutor.skill.packages

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

/** Overridable filesystem operations. */
interface FileOps {
    fun writeAtomic(target: Path, bytes: ByteArray) {
        // Created beside the target, since an atomic move needs the same file system.
        val temp = Files.createTempFile(target.parent, ".index-", ".tmp")
        try {
            FileChannel.open(temp, StandardOpenOption.WRITE).use { channel ->
                val buffer = ByteBuffer.wrap(bytes)
                while (buffer.hasRemaining()) channel.write(buffer)
                channel.force(true)
            }
            replace(temp, target)
        } finally {
            // Removes the temporary file when writing or moving fails.
            Files.deleteIfExists(temp)
        }
    }

    /** Hook that runs immediately before the atomic move in [replace]. */
    fun beforeReplace(source: Path, target: Path) {}

    @Throws(IOException::class)
    fun replace(source: Path, target: Path) {
        beforeReplace(source, target)
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    fun discard(directory: Path) {
        SafeArchive.discard(directory)
    }
}
