/*
 * Process-wide counters for hashes, record bytes, receipts, real-path lookups, listings and file
 * reads, held in AtomicLongs so threads can increment them without locks. Internal on* hooks add
 * to the counters, public getters read them, and reset zeroes them. Receipt bytes depend on a
 * per-thread nesting depth that readReceipt raises, so onFileRead counts toward receiptBytes only
 * when it is called inside that wrapper on the same thread.
 */
package cn.pririvo.aitutor.core.records

import java.nio.file.Path
import java.util.concurrent.atomic.AtomicLong

object StoreCost {
    private val hashCount = AtomicLong()
    private val bytes = AtomicLong()
    private val receiptCount = AtomicLong()
    private val realPathCount = AtomicLong()
    private val listingCount = AtomicLong()
    private val bytesReadCount = AtomicLong()
    private val filesReadCount = AtomicLong()
    private val receiptBytesCount = AtomicLong()

    /**
     * Clears only the calling thread's receipt nesting; other threads keep their current depth.
     */
    fun reset() {
        hashCount.set(0); bytes.set(0); receiptCount.set(0); realPathCount.set(0); listingCount.set(0)
        bytesReadCount.set(0); filesReadCount.set(0); receiptBytesCount.set(0)
        receiptNesting.remove()
    }
    fun hashes(): Long = hashCount.get()
    fun recordBytes(): Long = bytes.get()
    fun receipts(): Long = receiptCount.get()
    fun bytesRead(): Long = bytesReadCount.get()
    fun filesRead(): Long = filesReadCount.get()
    fun receiptBytes(): Long = receiptBytesCount.get()
    fun realPaths(): Long = realPathCount.get()
    fun listings(): Long = listingCount.get()
    internal fun onHash() { hashCount.incrementAndGet() }
    /**
     * Adds a batch at once, for example onHash(3) raises hashes() by 3.
     */
    internal fun onHash(count: Int) { hashCount.addAndGet(count.toLong()) }
    internal fun onRecordBytes(count: Int) { bytes.addAndGet(count.toLong()) }
    internal fun onReceipt() { receiptCount.incrementAndGet() }
    internal fun onRealPath() { realPathCount.incrementAndGet() }
    internal fun onListing() { listingCount.incrementAndGet() }
    // Reads made while inside readReceipt are also counted as receipt bytes.
    internal fun onFileRead(bytes: Int) {
        filesReadCount.incrementAndGet(); bytesReadCount.addAndGet(bytes.toLong())
        if (receiptNesting.get() > 0) receiptBytesCount.addAndGet(bytes.toLong())
    }
    internal val receiptNesting = ThreadLocal.withInitial { 0 }
    // Raises the per-thread nesting depth for the duration of the read and restores it afterwards.
    internal inline fun <T> readReceipt(path: Path, crossinline read: (Path) -> T): T {
        val depth = receiptNesting.get(); receiptNesting.set(depth + 1)
        // At depth 0 the ThreadLocal entry is removed instead of storing 0, and a later get()
        // yields the withInitial value 0 again.
        try { return read(path) } finally { if (depth == 0) receiptNesting.remove() else receiptNesting.set(depth) }
    }
}
