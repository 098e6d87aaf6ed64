package cn.pririvo.aitutor.core.recognition

import kotlinx.serialization.json.JsonObject

/**
 * core-recognition 的读图边界。
 *
 * 返回 [kotlinx.serialization.json.JsonObject]，由调用方自行解码。
 */
public interface RecognitionReader {

    /**
     * 对 [pages] 做一次读图。
     *
     * @return 读图结果的原始 JSON。
     */
    public suspend fun read(
        workspaceId: String,
        pages: List<PhotoPage>,
        purpose: CapturePurpose,
        taskId: String?,
    ): JsonObject
}
