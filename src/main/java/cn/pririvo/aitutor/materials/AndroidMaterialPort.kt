/*
 * Lays out content blocks through the renderer at a fixed 1440-pixel width and turns the
 * document's used assets and errors into a receipt.
 */
package cn.pririvo.aitutor.materials

import cn.pririvo.aitutor.core.materials.MaterialPort
import cn.pririvo.aitutor.core.materials.MaterialReceipt
import cn.pririvo.aitutor.skill.api.ContentBlock

/** Android implementation of [MaterialPort]. */
class AndroidMaterialPort(
    private val renderer: MaterialRenderer,
) : MaterialPort {
    override suspend fun ensure(
        workspaceId: String,
        taskId: String,
        blocks: List<ContentBlock>,
    ): MaterialReceipt {
        require(taskId.isNotBlank())
        val document = renderer.layout(blocks, workspaceId, widthPx = 1440)
        return try {
            MaterialReceipt(document.usedAssets, document.errors)
        } finally {
            // Runs even if building the receipt throws, so each laid-out document is released.
            renderer.release(document)
        }
    }
}
