/*
 * Serializable page record pairing an original and a selected asset reference with an integer
 * order.
 */
package cn.pririvo.aitutor.core.recognition

import cn.pririvo.aitutor.core.records.AssetRef
import kotlinx.serialization.Serializable

@Serializable
data class PhotoPage(
    val original: AssetRef,
    val selected: AssetRef,
    val order: Int,
)
