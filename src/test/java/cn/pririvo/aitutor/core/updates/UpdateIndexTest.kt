/*
 * Checks UpdateIndex.decode with a freshly generated secp256r1 EC public key trusted under the id
 * "signer" and runtime capabilities of 2 with no tools. A valid index keeps only the offers this
 * runtime can use, and structural faults throw with the message INVALID_INDEX.
 */
package cn.pririvo.aitutor.core.updates

import cn.pririvo.aitutor.skill.api.RuntimeCapabilities
import cn.pririvo.aitutor.skill.packages.TrustedKeys
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class UpdateIndexTest {
    private val keys = TrustedKeys(mapOf("signer" to KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair().public))
    private val caps = RuntimeCapabilities(2, emptyMap())

    /**
     * Builds one offer as JSON with fixed hash strings, a size, and an engine range from engineMin
     * up to 3.
     */
    private fun offer(id: String, signer: String = "signer", engineMin: Int = 1, url: String = "https://updates.example/$id.zip") =
        """{"id":"$id","version":"1.0.0","manifestSha256":"${"a".repeat(64)}","signerId":"$signer","engineMin":$engineMin,"engineMax":3,"url":"$url","size":10,"sha256":"${"b".repeat(64)}"}"""

    private fun decode(vararg offers: String) =
        UpdateIndex.decode("""{"formatVersion":1,"offers":[${offers.joinToString(",")}]}""".toByteArray(), keys, caps)

    @Test
    fun keepsOffersThisRuntimeCanInstall() {
        // Offers from an unknown signer, or with engineMin 3 above the runtime's 2, are dropped
        // without failing the whole index.
        val offers = decode(offer("kept"), offer("untrusted", signer = "other"), offer("newer-engine", engineMin = 3))
        assertEquals(listOf("kept"), offers.map { it.id })
        // An offer without releaseNotes reads as an empty string.
        assertEquals("", offers.single().releaseNotes)
    }

    @Test
    fun rejectsMalformedIndexes() {
        listOf(
            { decode(offer("plain", url = "http://updates.example/plain.zip")) },
            { decode(offer("twice"), offer("twice")) },
            { UpdateIndex.decode("""{"formatVersion":2,"offers":[]}""".toByteArray(), keys, caps) },
            { UpdateIndex.decode("not json".toByteArray(), keys, caps) },
        ).forEach { assertEquals("INVALID_INDEX", assertThrows(IllegalArgumentException::class.java) { it() }.message) }
    }
}
