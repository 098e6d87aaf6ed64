package cn.pririvo.aitutor.core.materials

import cn.pririvo.aitutor.core.records.AssetRef
import cn.pririvo.aitutor.skill.api.ContentBlock

/** Lays out a task's teaching blocks and reports the assets they use and what failed. */
interface MaterialPort {
    suspend fun ensure(workspaceId: String, taskId: String, blocks: List<ContentBlock>): MaterialReceipt
}

data class MaterialReceipt(val assets: List<AssetRef>, val errors: List<String>)
