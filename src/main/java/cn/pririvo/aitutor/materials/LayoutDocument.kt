/*
 * Carries the outcome of laying out a materials document.
 */
package cn.pririvo.aitutor.materials

import cn.pririvo.aitutor.core.records.AssetRef

data class LayoutDocument(
    val id: String,
    val totalHeightPx: Int,
    val usedAssets: List<AssetRef>,
    val errors: List<String>,
)
