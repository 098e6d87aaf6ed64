package cn.pririvo.aitutor.learning

import cn.pririvo.aitutor.core.recognition.PhotoPage
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef

import java.time.OffsetDateTime
import java.util.UUID

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

internal suspend fun LearningViewModel.attachPhotos(pages: List<PhotoPage>, expectedScope: String, replacingAssetId: String) {
    // At most eight pages, and the scope must still match the current photo scope.
    require(pages.size <= 8 && expectedScope == photoScope())
    pages.forEach { page ->
        require(
            listOf(page.original, page.selected).all {
                // Both the original and selected asset must belong to this workspace and resolve
                // back to the same asset.
                it.workspaceId == workspaceId && graph.assets.resolve(workspaceId, it.id) == it
            }
        )
    }
    val batchId = UUID.randomUUID().toString()
    val envelope =
        RecordEnvelope(
            ref = RecordRef(kind = "chat-photo", id = batchId, schemaVersion = 1),
            workspaceId = workspaceId,
            parentRef = selected,
            createdAtIso = OffsetDateTime.now().toString(),
            payload = buildJsonObject {
                put("scope", expectedScope)
                put("pages", Json.encodeToJsonElement(pages))
            },
        )
    synchronized(composerLock) {
        // Scope is checked again under the lock because it may change while the record is built.
        require(expectedScope == photoScope())
        val current = composerMutable.value
        val withoutReplacement = current.assetIds.filterNot { it == replacingAssetId }
        // If current is [a, b], b is replaced and pages select [b, c], the result is [a, b, c].
        val nextAssets = (withoutReplacement + pages.map { it.selected.id }).distinct()
        // Checked before appending, so an overflow writes no record.
        require(nextAssets.size <= 8)
        graph.records.appendBatch(workspaceId, listOf(envelope), "chat-photo-$batchId")
        saveComposer(current.text, nextAssets)
    }
    read()
}
