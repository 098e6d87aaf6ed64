/*
 * Bundles one history record with its library title, subject set, status label and search text.
 */
package cn.pririvo.aitutor.core.library

import cn.pririvo.aitutor.core.records.RecordEnvelope

data class LibraryEntry(
    val record: RecordEnvelope, val title: String, val subjects: Set<String>,
    val status: String, val text: String,
)
