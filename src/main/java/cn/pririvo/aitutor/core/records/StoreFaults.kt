package cn.pririvo.aitutor.core.records

/** Hooks called at points around file writes and journal publishing. */
fun interface StoreFaults {
    /**
     * Only afterFileWrite must be implemented; the other hooks default to no-ops.
     */
    fun afterFileWrite(index: Int)
    fun afterJournal() {}
    fun beforeJournalPublish() {}
    fun afterPublish() {}
}
