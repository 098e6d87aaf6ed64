package cn.pririvo.aitutor.core.updates

import kotlinx.serialization.Serializable

/**
 * One skill bundle an update source offers: its identity and manifest digest (checked against the
 * downloaded bundle), and the https [url], [size] and [sha256] of the zip.
 */
@Serializable
data class UpdateOffer(
    val id: String,
    val version: String,
    val manifestSha256: String,
    val signerId: String,
    val engineMin: Int,
    val engineMax: Int,
    val url: String,
    val size: Long,
    val sha256: String,
    val releaseNotes: String = "",
)
