/*
 * Unpacks a bundle zip into a staging directory and accepts it only if each check passes in turn:
 * fixed file presence and size limits, no duplicate manifest keys, a valid signature over the
 * exact manifest bytes, a file set equal to the manifest's list, and matching SHA-256 hashes.
 * Engine and tool compatibility are checked only when capabilities are given. Any failure becomes
 * a BundleRejected carrying a code, and the extracted directory is discarded before it is thrown.
 */
package cn.pririvo.aitutor.skill.packages

import cn.pririvo.aitutor.skill.api.ContractCodec
import cn.pririvo.aitutor.skill.api.ContractViolation
import cn.pririvo.aitutor.skill.api.RuntimeCapabilities
import cn.pririvo.aitutor.skill.api.SkillRef
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.stream.Collectors
import kotlin.io.path.fileSize
import kotlin.io.path.isRegularFile
import kotlin.io.path.readBytes
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/** Verifies an extracted bundle's manifest, signature, file set and file hashes. */
internal class BundleVerifier {
    fun verify(
        zip: Path,
        stagingRoot: Path,
        keys: TrustedKeys,
        caps: RuntimeCapabilities,
    ): VerifiedBundle = verifyInternal(zip, stagingRoot, keys, caps)

    /**
     * Runs the same checks as verify except the engine and tool compatibility step.
     */
    fun verifyIntegrity(zip: Path, stagingRoot: Path, keys: TrustedKeys): VerifiedBundle =
        verifyInternal(zip, stagingRoot, keys, caps = null)

    private fun verifyInternal(
        zip: Path,
        stagingRoot: Path,
        keys: TrustedKeys,
        caps: RuntimeCapabilities?,
    ): VerifiedBundle {
        val bundleDir = SafeArchive.extract(zip, stagingRoot)
        try {
            val manifestPath = bundleDir.resolve("manifest.json")
            val signaturePath = bundleDir.resolve("signature.sig")
            if (!manifestPath.isRegularFile() || !signaturePath.isRegularFile()) {
                throw BundleRejected("FILE_SET_MISMATCH")
            }
            // The manifest may be at most 1 MiB, and the signature from 1 to 80 bytes, since 81 is
            // excluded.
            if (manifestPath.fileSize() > 1048576L) throw BundleRejected("INVALID_MANIFEST")
            val signatureSize = signaturePath.fileSize()
            if (signatureSize !in 1L..<81L) throw BundleRejected("INVALID_SIGNATURE")
            val manifestBytes = manifestPath.readBytes()
            // Runs before decoding, so repeated keys are rejected whatever the decoder would do
            // with them.
            rejectDuplicateKeys(manifestBytes)
            val manifest = ContractCodec.decodeManifest(manifestBytes)
            // The signature is checked over the exact bytes read from disk, which are also hashed
            // into the ref below.
            SignatureVerifier.verify(manifestBytes, signaturePath.readBytes(), manifest.signerId, keys)
            // Each declared path is checked before anything is resolved against bundleDir.
            manifest.files.keys.forEach(SafeArchive::checkPath)
            if (manifest.files.keys.any { it == "manifest.json" || it == "signature.sig" }) {
                throw BundleRejected("FILE_SET_MISMATCH")
            }
            // Paths are made relative and backslashes turned into slashes so they compare with the
            // manifest's keys.
            val present = Files.walk(bundleDir).use { paths ->
                paths.filter { it.isRegularFile() }
                    .map { bundleDir.relativize(it).toString().replace('\\', '/') }
                    .collect(Collectors.toSet())
            }
            // Requires exact set equality: an extra file on disk or a listed file that is missing
            // both reject.
            if (present != manifest.files.keys + setOf("manifest.json", "signature.sig")) {
                throw BundleRejected("FILE_SET_MISMATCH")
            }
            for ((relative, expected) in manifest.files) {
                val digest = MessageDigest.getInstance("SHA-256")
                java.nio.file.Files.newInputStream(bundleDir.resolve(relative)).use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                }
                // Expected hashes must be lowercase hex, 64 characters, matching what hex
                // produces.
                if (digest.digest().hex() != expected) throw BundleRejected("HASH_MISMATCH")
            }
            caps?.let { runtime ->
                if (!runtime.supportsEngine(manifest)) throw BundleRejected("INCOMPATIBLE_ENGINE")
                // Rejects any required tool whose entry in runtime.tools differs from the required
                // major.
                if (manifest.requiredTools.any { (name, major) -> runtime.tools[name] != major }) {
                    throw BundleRejected("INCOMPATIBLE_TOOL")
                }
            }
            // The ref's hash is of the manifest bytes, not of the zip.
            val ref = SkillRef(
                id = manifest.id,
                version = manifest.version,
                sha256 = MessageDigest.getInstance("SHA-256").digest(manifestBytes).hex(),
            )
            return VerifiedBundle(ref, manifest, bundleDir)
        } catch (failure: Exception) {
            // Keeps a BundleRejected as it is, reuses a ContractViolation's code, and wraps
            // anything else as INVALID_BUNDLE with the original as cause.
            val rejection = when (failure) {
                is BundleRejected -> failure
                is ContractViolation -> BundleRejected(failure.code)
                else -> BundleRejected("INVALID_BUNDLE").apply { initCause(failure) }
            }
            // If cleanup fails, that error is attached as suppressed so the rejection is still
            // what gets thrown.
            try {
                SafeArchive.discard(bundleDir)
            } catch (cleanupFailure: Exception) {
                rejection.addSuppressed(cleanupFailure)
            }
            throw rejection
        }
    }

    /**
     * Formats each byte as two lowercase digits: 15 gives "0f" and -1 gives "ff".
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

    /** Scans the manifest text for object keys, rejecting duplicates within one object and deep nesting. */
    private fun rejectDuplicateKeys(bytes: ByteArray) {
        // Invalid UTF-8 is reported as INVALID_MANIFEST.
        val text = try {
            bytes.decodeToString(throwOnInvalidSequence = true)
        } catch (failure: Exception) {
            throw BundleRejected("INVALID_MANIFEST")
        }
        val scopes = ArrayDeque<MutableSet<String>>()
        var depth = 0
        var index = 0
        while (index < text.length) {
            when (text[index]) {
                '"' -> {
                    val start = index
                    index++
                    while (index < text.length && text[index] != '"') {
                        // A backslash skips the next character, so an escaped quote does not end
                        // the string.
                        if (text[index] == '\\') index++
                        index++
                    }
                    if (index >= text.length) throw BundleRejected("INVALID_MANIFEST")
                    val end = index + 1
                    // Looks past whitespace for a colon, and only then treats the string as a key.
                    var cursor = end
                    while (cursor < text.length && text[cursor].isWhitespace()) cursor++
                    if (cursor < text.length && text[cursor] == ':') {
                        val key = (Json.parseToJsonElement(text.substring(start, end)) as JsonPrimitive).content
                        // A key found outside any object is rejected.
                        val scope = scopes.lastOrNull() ?: throw BundleRejected("INVALID_MANIFEST")
                        if (!scope.add(key)) throw BundleRejected("DUPLICATE_JSON_KEY")
                    }
                }
                '{' -> {
                    // Each object gets its own key set, so {"a":{"a":1}} passes but {"a":1,"a":2}
                    // is rejected.
                    scopes.addLast(mutableSetOf())
                    // Objects and arrays share one depth count, limited to 64.
                    depth++
                    if (depth > 64) throw BundleRejected("INVALID_MANIFEST")
                }
                '}' -> {
                    scopes.removeLastOrNull() ?: throw BundleRejected("INVALID_MANIFEST")
                    depth--
                }
                '[' -> {
                    depth++
                    if (depth > 64) throw BundleRejected("INVALID_MANIFEST")
                }
                ']' -> depth--
            }
            index++
        }
    }

}
