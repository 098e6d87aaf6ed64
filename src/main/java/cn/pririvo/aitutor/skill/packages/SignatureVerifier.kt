/*
 * Checks that a manifest was signed by a named trusted signer. It looks up the signer's key,
 * requires an EC key on the P-256 curve, and then verifies a SHA-256 ECDSA signature over the raw
 * bytes. Any other exception from the crypto provider is wrapped as INVALID_SIGNATURE and kept as
 * the cause.
 */
package cn.pririvo.aitutor.skill.packages

import java.security.AlgorithmParameters
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec

object SignatureVerifier {
    /**
     * 使用受信公钥验证 manifest 的 ECDSA P-256 SHA-256 签名。
     * @param manifest 未修改的 manifest 字节，签名依赖未重新格式化的原始字节。
     * @param signature DER 编码 ECDSA 签名。
     * @param signerId 必须存在于 [TrustedKeys.keys]。
     * @throws BundleRejected 公钥或签名字节无法验证。
     */
    fun verify(
        manifest: ByteArray,
        signature: ByteArray,
        signerId: String,
        keys: TrustedKeys,
    ) {
        val key = keys.keys[signerId] ?: throw BundleRejected("UNTRUSTED_SIGNER")
        try {
            val ec = key as? ECPublicKey ?: throw BundleRejected("INVALID_SIGNING_KEY")
            // The reference P-256 parameters are built from the named curve so the key's domain
            // parameters can be compared field by field. An EC key on any other curve fails with
            // INVALID_SIGNING_KEY.
            val expected = AlgorithmParameters.getInstance("EC")
                .apply { init(ECGenParameterSpec("secp256r1")) }
                .getParameterSpec(ECParameterSpec::class.java)
            val actual = ec.params
            if (actual.curve != expected.curve ||
                actual.generator != expected.generator ||
                actual.order != expected.order ||
                actual.cofactor != expected.cofactor
            ) throw BundleRejected("INVALID_SIGNING_KEY")
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(key)
            verifier.update(manifest)
            if (!verifier.verify(signature)) throw BundleRejected("INVALID_SIGNATURE")
        } catch (rejected: BundleRejected) {
            // This rethrows the exception as-is, so the specific codes above are not rewrapped as
            // INVALID_SIGNATURE by the general handler below.
            throw rejected
        } catch (e: Exception) {
            throw BundleRejected("INVALID_SIGNATURE").apply { initCause(e) }
        }
    }
}
