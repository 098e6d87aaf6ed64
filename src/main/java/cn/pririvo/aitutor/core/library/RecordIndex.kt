/*
 * Per-workspace index of record references that can be rebuilt and searched.
 */
package cn.pririvo.aitutor.core.library

import cn.pririvo.aitutor.core.records.RecordRef

interface RecordIndex {
    fun rebuild(workspaceId: String)
    fun search(query: LibraryQuery): List<RecordRef>
}
