package cn.pririvo.aitutor.core.records

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** 记录信封：ref + 业务载荷 + 元数据。 */
@Serializable
data class RecordEnvelope(
    val ref: RecordRef,
    val workspaceId: String,
    val taskId: String?,
    val createdAt: String,
    val payload: JsonObject,
    val formatVersion: Int = 1,
)
