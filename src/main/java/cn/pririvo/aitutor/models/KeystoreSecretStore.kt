/*
 * Stores string secrets as AES-256-GCM ciphertext in files under the no-backup directory, one
 * Android Keystore key per alias. The caller's alias is hashed with SHA-256 to give both the file
 * name and the Keystore key alias. The raw alias is also bound as GCM associated data, so a file
 * renamed to another alias fails authentication. put creates the key if it is missing, get never
 * creates one, and delete removes both file and key. All three run under one lock shared by every
 * instance, and most failures are rethrown as ModelFailure with a code.
 */
package cn.pririvo.aitutor.models

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile

import cn.pririvo.aitutor.core.models.ModelFailure
import cn.pririvo.aitutor.core.models.SecretStore

import java.io.File
import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class KeystoreSecretStore(context: Context) : SecretStore {
    private val directory = File(context.noBackupFilesDir, "model-secrets").apply {
        // Construction fails if the directory could not be created and does not already exist.
        check(mkdirs() || isDirectory)
    }

    override fun put(alias: String, secret: String) = synchronized(lock) {
        require(secret.isNotBlank() && secret.length <= 16_384)
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").also {
                // No IV is passed in; the Keystore key requires randomized encryption, so the
                // cipher makes a fresh IV each time, which is then read back through cipher.iv.
                it.init(Cipher.ENCRYPT_MODE, key(alias, create = true))
                it.updateAAD(alias.encodeToByteArray())
            }
            val ciphertext = cipher.doFinal(secret.encodeToByteArray())
            val file = AtomicFile(File(directory, fileName(alias)))
            val stream = file.startWrite()
            try {
                // File layout: format version byte, 12-byte IV, ciphertext with GCM tag.
                stream.write(byteArrayOf(1)); stream.write(cipher.iv); stream.write(ciphertext)
                // finishWrite swaps the new file in atomically; if the write fails, failWrite
                // drops the partial file and the previous secret stays readable.
                file.finishWrite(stream)
            } catch (error: Exception) {
                file.failWrite(stream); throw error
            }
        } catch (_: Exception) { throw ModelFailure("SECRET_STORAGE_FAILED") }
    }

    override fun get(alias: String): String? = synchronized(lock) {
        val file = AtomicFile(File(directory, fileName(alias)))
        // A missing file gives null, but a file whose Keystore key is gone makes the !! below
        // throw, which is reported as SECRET_UNAVAILABLE.
        if (!file.baseFile.exists()) return null
        return try {
            val bytes = file.readFully()
            // 30 = 1 version byte + 12 IV + 16 tag + at least 1 byte of ciphertext; 65,565 =
            // 16,384 chars × up to 4 UTF-8 bytes (65,536) + 29 bytes of overhead.
            require(bytes.size in 30..65_565 && bytes[0] == 1.toByte())
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(alias, create = false)!!, GCMParameterSpec(128, bytes.copyOfRange(1, 13)))
            cipher.updateAAD(alias.encodeToByteArray())
            // doFinal checks the tag, so altered bytes or a different alias throw and come out as
            // SECRET_UNAVAILABLE.
            cipher.doFinal(bytes.copyOfRange(13, bytes.size)).decodeToString()
        } catch (_: Exception) { throw ModelFailure("SECRET_UNAVAILABLE") }
    }

    override fun delete(alias: String): Unit = synchronized(lock) {
        try {
            AtomicFile(File(directory, fileName(alias))).delete()
            // The key alias must be built exactly as in key(), or the Keystore entry would be left
            // behind.
            KeyStore.getInstance("AndroidKeyStore").apply { load(null); deleteEntry("han-tutor.model.${fileName(alias)}") }
        } catch (_: Exception) { throw ModelFailure("SECRET_STORAGE_FAILED") }
    }

    private fun key(alias: String, create: Boolean): SecretKey? {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val keyAlias = "han-tutor.model.${fileName(alias)}"
        (store.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        if (!create) return null
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).setRandomizedEncryptionRequired(true).build())
        return generator.generateKey()
    }

    private fun fileName(alias: String): String {
        // In get this check runs before its try, so a blank or over-long alias escapes as
        // IllegalArgumentException; in put and delete it becomes ModelFailure.
        require(alias.isNotBlank() && alias.length <= 200)
        // Always 64 lowercase hex characters, so any valid alias gives a file name that is safe on
        // the filesystem.
        return java.security.MessageDigest.getInstance("SHA-256").digest(alias.encodeToByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * The lock sits in the companion object, so separate instances still serialize their access to
     * the same files and keys.
     */
    private companion object { val lock = Any() }
}
