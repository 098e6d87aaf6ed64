package cn.pririvo.aitutor.core.recognition

import kotlinx.serialization.json.JsonObject

/** A [RecognitionReader] that can pin its resources and read pages with the pinned resources. */
interface PinnedRecognitionReader : RecognitionReader {
    fun pin(): RecognitionResources

    /**
     * Reads pages with resources returned by pin(), so several reads can share one pinned set.
     */
    suspend fun readPinned(
        workspaceId: String,
        pages: List<PhotoPage>,
        purpose: CapturePurpose,
        taskId: String?,
        resources: RecognitionResources,
    ): JsonObject
}
