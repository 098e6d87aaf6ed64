/*
 * Serializable descriptor locating one stored asset and its content hash.
 */
package cn.pririvo.aitutor.core.records

import kotlinx.serialization.Serializable

@Serializable data class AssetRef(val id:String,val workspaceId:String,val relativePath:String,val sha256:String,val mimeType:String)
