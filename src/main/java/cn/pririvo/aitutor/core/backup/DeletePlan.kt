package cn.pririvo.aitutor.core.backup

import cn.pririvo.aitutor.core.records.RecordRef

/** 删除计划：公开受影响记录、共享冲突与自有文件，请求列表与指纹仅限模块内部。 */
@ConsistentCopyVisibility
public data class DeletePlan internal constructor(
    public val workspaceId: String,
    public val affectedRefs: List<RecordRef>,
    public val sharedConflicts: List<RecordRef>,
    public val ownedFiles: List<String>,
    internal val requested: List<RecordRef>,
    internal val fingerprint: String,
)
