package cn.pririvo.aitutor.skill.packages

import cn.pririvo.aitutor.skill.api.RuntimeCapabilities
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test

class BundleVerifierTest {
    private val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val keys = TrustedKeys(mapOf("builtin" to pair.public))
    private val caps = RuntimeCapabilities(3, mapOf("records.search" to 1))
    private val dir = Files.createTempDirectory("bundle-test")
    private val skill = "# skill".toByteArray()

    private fun manifest(engineMin: Int = 1, format: Int = 1) = """{"formatVersion":$format,"id":"tutor","version":"1.0.0","engineMin":$engineMin,"engineMax":3,
        |"entry":"SKILL.md","requiredTools":{"records.search":1},"files":{"SKILL.md":"${ActiveBundleIndex.digest(skill)}"},"signerId":"builtin"}""".trimMargin().toByteArray()

    private fun sign(bytes: ByteArray) = Signature.getInstance("SHA256withECDSA").run { initSign(pair.private); update(bytes); sign() }

    private fun zip(vararg entries: Pair<String, ByteArray>): Path = Files.createTempFile(dir, "b", ".zip").also { path ->
        ZipOutputStream(Files.newOutputStream(path)).use { out -> entries.forEach { (name, bytes) -> out.putNextEntry(ZipEntry(name)); out.write(bytes); out.closeEntry() } }
    }

    private fun bundle(manifest: ByteArray = manifest(), vararg extra: Pair<String, ByteArray>) =
        zip("manifest.json" to manifest, "signature.sig" to sign(manifest), *extra)

    private fun code(zip: Path) = try {
        BundleVerifier().verify(zip, dir.resolve("staging"), keys, caps); "OK"
    } catch (rejected: BundleRejected) {
        rejected.code
    }

    @Test
    fun signedBundleVerifiesToTheManifestDigest() {
        val verified = BundleVerifier().verify(bundle(extra = arrayOf("SKILL.md" to skill)), dir.resolve("staging"), keys, caps)
        assertEquals(ActiveBundleIndex.digest(manifest()), verified.ref.sha256)
        assertEquals("tutor" to "1.0.0", verified.ref.id to verified.ref.version)
    }

    @Test
    fun badArchivesAreRejectedWithTheirCodes() {
        assertEquals("INVALID_PATH", code(bundle(extra = arrayOf("SKILL.md" to skill, "../evil" to skill))))
        assertEquals("DUPLICATE_ENTRY", code(bundle(extra = arrayOf("SKILL.md" to skill, "skill.md" to skill))))
        assertEquals("HASH_MISMATCH", code(bundle(extra = arrayOf("SKILL.md" to "# changed".toByteArray()))))
        assertEquals("FILE_SET_MISMATCH", code(bundle(extra = arrayOf("SKILL.md" to skill, "extra.md" to skill))))
        assertEquals("INVALID_SIGNATURE", code(zip("manifest.json" to manifest(), "signature.sig" to sign(manifest(2)), "SKILL.md" to skill)))
        assertEquals("UNSUPPORTED_FORMAT", code(bundle(manifest(format = 2), "SKILL.md" to skill)))
        assertEquals("INCOMPATIBLE_ENGINE", code(bundle(manifest(engineMin = 4).let { String(it).replace("\"engineMax\":3", "\"engineMax\":5").toByteArray() }, "SKILL.md" to skill)))
        assertEquals("INVALID_ARCHIVE", code(Files.write(dir.resolve("junk.zip"), "not a zip".toByteArray())))
    }
}
