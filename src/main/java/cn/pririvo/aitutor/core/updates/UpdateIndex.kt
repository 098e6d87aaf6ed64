package cn.pririvo.aitutor.core.updates

import cn.pririvo.aitutor.skill.api.RuntimeCapabilities
import cn.pririvo.aitutor.skill.api.SkillManifest
import cn.pririvo.aitutor.skill.packages.SafeArchive
import cn.pririvo.aitutor.skill.packages.TrustedKeys
import java.net.URI
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * index.json of an update source: {"formatVersion": 1, "offers": [UpdateOffer...]}. The index is
 * not signed; each bundle carries its signed manifest, which the install checks against the offer.
 */
object UpdateIndex {
    @Serializable
    private data class IndexFile(val formatVersion: Int, val offers: List<UpdateOffer>)

    private val digest = Regex("[a-f0-9]{64}")
    private val segment = Regex("[A-Za-z0-9][A-Za-z0-9_.-]{0,127}")

    /**
     * Returns the offers this runtime can install: signed by a trusted key and within its engine
     * range. A malformed index or offer throws IllegalArgumentException("INVALID_INDEX").
     */
    fun decode(bytes: ByteArray, keys: TrustedKeys, caps: RuntimeCapabilities): List<UpdateOffer> {
        val index = try {
            Json.decodeFromString<IndexFile>(bytes.decodeToString(throwOnInvalidSequence = true))
        } catch (e: Exception) {
            throw IllegalArgumentException("INVALID_INDEX", e)
        }
        require(index.formatVersion == 1 && index.offers.map { it.id to it.version }.distinct().size == index.offers.size) { "INVALID_INDEX" }
        index.offers.forEach { offer ->
            require(
                segment.matches(offer.id) && segment.matches(offer.version) && segment.matches(offer.signerId) &&
                    digest.matches(offer.manifestSha256) && digest.matches(offer.sha256) &&
                    offer.size in 1..SafeArchive.ZIP_LIMIT && runCatching { offer.url.httpsUri() }.isSuccess,
            ) { "INVALID_INDEX" }
        }
        return index.offers.filter { offer ->
            offer.signerId in keys.keys && caps.supportsEngine(
                SkillManifest(1, offer.id, offer.version, offer.engineMin, offer.engineMax, emptyMap(), emptyMap(), "", offer.signerId),
            )
        }
    }
}

/** Parses an update address: https with a host, no user info and no fragment. */
fun String.httpsUri(): URI {
    val uri = URI(this)
    require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.fragment == null) { "HTTPS_REQUIRED" }
    return uri
}
