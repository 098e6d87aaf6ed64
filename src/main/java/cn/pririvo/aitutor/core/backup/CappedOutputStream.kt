package cn.pririvo.aitutor.core.backup

import java.io.FilterOutputStream
import java.io.OutputStream

/**
 * 64 × 1024 × 1024 bytes.
 */
internal const val MAX_ARCHIVE_BYTES = 67108864L

/**
 * Counts the bytes written and rejects anything past the archive limit.
 * Closing only flushes, so the wrapped stream stays open.
 */
class CappedOutputStream(stream: OutputStream) : FilterOutputStream(stream) {
    var size = 0L
    override fun write(b: Int) {
        size++
        require(size <= MAX_ARCHIVE_BYTES) { "Archive capacity exceeded" }
        super.write(b)
    }
    override fun write(b: ByteArray, off: Int, len: Int) {
        size += len
        require(size <= MAX_ARCHIVE_BYTES) { "Archive capacity exceeded" }
        // Bypasses the inherited bulk write, which would route each byte through write(Int) and
        // count it twice.
        out.write(b, off, len)
    }
    override fun close() = flush()
}
