/*
 * Holds one run checkpoint in memory; synchronized load and save share a lock.
 */
package cn.pririvo.aitutor.service

class MemoryRunStore : RunStore {
    private var value: RunCheckpoint? = null
    @Synchronized override fun load() = value
    @Synchronized override fun save(value: RunCheckpoint?) { this.value = value }
}
