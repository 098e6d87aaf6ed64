/*
 * Holds a serializable snapshot of one exported transcript, tying workspace, task and question ids
 * to the entries, the record, profile and asset references, skill data and a fingerprint.
 */
package cn.pririvo.aitutor.core.exports

import cn.pririvo.aitutor.core.records.AssetRef
import cn.pririvo.aitutor.core.records.RecordRef
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The opt-in is required because EncodeDefault is marked experimental; since header and
 * restoredFromWorkspaceId have defaults, input that lacks them still decodes, leaving them null.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class TranscriptSnapshot(
    val id: String,
    val workspaceId: String,
    val taskId: String,
    val questionId: String,
    val mode: ExportMode,
    val recordRefs: List<RecordRef>,
    val entries: List<SnapshotEntry>,
    val assets: List<AssetRef>,
    val profileRefs: List<RecordRef>,
    val skillRefs: List<JsonObject>,
    val fingerprint: String,
    val header: SnapshotHeader? = null,
    // Only written when set, whatever the format's default-encoding setting.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val restoredFromWorkspaceId: String? = null,
)
