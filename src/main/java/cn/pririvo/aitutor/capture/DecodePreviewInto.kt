/*
 * Decodes a bounded preview of the asset into the lease while holding previewDecodeSlot, which is
 * released in finally even when decoding throws.
 */
package cn.pririvo.aitutor.capture

import cn.pririvo.aitutor.core.records.AssetRef

internal suspend fun decodePreviewInto(
    lease: PreviewBitmapLease,
    photoImport: PhotoImport,
    workspace: String,
    asset: AssetRef,
    maxEdge: Int,
) {
    previewDecodeSlot.acquire()
    try { lease.decoded = photoImport.preview(workspace, asset, maxEdge) } finally { previewDecodeSlot.release() }
}
