package cn.pririvo.aitutor.core.backup

import cn.pririvo.aitutor.core.records.RecordRef

/** 删除回执，列出已删除的记录。 */
public data class DeleteReceipt(
    public val deletedRefs: List<RecordRef>,
)
