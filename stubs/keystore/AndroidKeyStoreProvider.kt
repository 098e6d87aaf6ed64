// A plain stand-in for Android's "AndroidKeyStore" JCA provider, for tests and the start command:
// Robolectric has none. It offers the KeyStore "AndroidKeyStore" and the KeyGenerator "AES", which
// takes a KeyGenParameterSpec and keeps the key under the spec's alias in memory for the life of the
// JVM. The keys are plain SecretKeySpecs, so the JDK's own Cipher works with them.
package stubs.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "In-memory stand-in for AndroidKeyStore") {
    init {
        putService(Service(this, "KeyStore", NAME, Store::class.java.name, null, null))
        putService(Service(this, "KeyGenerator", "AES", AesGenerator::class.java.name, null, null))
    }

    private class Entry(val key: SecretKey, val created: Date)

    /** The key store: every instance sees the same entries, as on a device. */
    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize(): Int = entries.size
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            require(key is SecretKey) { "only secret keys" }
            entries[alias] = Entry(SecretKeySpec(key.encoded, key.algorithm), Date())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    /**
     * AES key generation from an android.security.keystore.KeyGenParameterSpec, read through its
     * getKeystoreAlias() and getKeySize() (-1 means the default, 128 bits).
     */
    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 128
        private var random: SecureRandom? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            try {
                alias = params!!.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
                val size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
                bits = if (size == -1) 128 else size
            } catch (error: Exception) {
                throw InvalidAlgorithmParameterException("needs a KeyGenParameterSpec", error)
            }
            if (bits !in setOf(128, 192, 256)) throw InvalidAlgorithmParameterException("AES key size $bits")
            this.random = random
        }

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val name = checkNotNull(alias) { "not initialised" }
            val bytes = ByteArray(bits / 8).also { (random ?: SecureRandom()).nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { entries[name] = Entry(it, Date()) }
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val entries = ConcurrentHashMap<String, Entry>()

        /** Registers the provider once; tests and the start command call this before the app starts. */
        @JvmStatic
        fun install() {
            synchronized(this) { if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreProvider()) }
        }
    }
}
