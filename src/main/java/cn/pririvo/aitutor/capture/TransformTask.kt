/*
 * Packages a crop and rotate request as a callable. When invoked, it passes the selected region's
 * four edges and the turn count to PhotoImport.transform and returns the resulting AssetRef.
 */
package cn.pririvo.aitutor.capture

import cn.pririvo.aitutor.core.records.AssetRef

internal class TransformTask(
    private val photos: PhotoImport,
    private val workspace: String,
    private val asset: AssetRef,
    private val selected: CropRegion,
    private val turns: Int,
) : () -> AssetRef {
    override operator fun invoke(): AssetRef = photos.transform(
        workspace = workspace,
        asset = asset,
        left = selected.left,
        top = selected.top,
        right = selected.right,
        bottom = selected.bottom,
        turns = turns,
    )
}
