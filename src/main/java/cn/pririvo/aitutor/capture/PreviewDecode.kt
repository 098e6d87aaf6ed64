package cn.pririvo.aitutor.capture

import cn.pririvo.aitutor.core.records.AssetRef

private class PreviewDecode(
    private val lease: PreviewBitmapLease,
    private val photos: PhotoImport,
    private val workspace: String,
    private val asset: AssetRef,
) : () -> Unit {
    override operator fun invoke() {
        // Stores the decoded preview on the lease, with maxEdge capped at 1024 px.
        lease.decoded = photos.preview(
            workspace = workspace,
            asset = asset,
            maxEdge = 1024,
        )
    }
}
