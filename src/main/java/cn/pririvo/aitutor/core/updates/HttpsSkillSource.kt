/*
 * Fetches a signed update index and skill archives over HTTPS, with redirects and retries turned
 * off. check reads index.json under the base URL, capped at 12 MiB, and hands the bytes to
 * UpdateIndex.decode. download streams one offer into a temporary .part file and checks its size
 * and SHA-256. Both go through fetch, which accepts only status 200.
 */
package cn.pririvo.aitutor.core.updates

import cn.pririvo.aitutor.skill.api.RuntimeCapabilities
import cn.pririvo.aitutor.skill.packages.SafeArchive
import cn.pririvo.aitutor.skill.packages.TrustedKeys
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

class HttpsSkillSource(
    private val keys: TrustedKeys,
    socketFactory: SSLSocketFactory? = null,
    trustManager: X509TrustManager? = null,
) {
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(120, TimeUnit.SECONDS)
        .apply {
            // A custom socket factory needs its matching trust manager, so passing the factory
            // without one throws IllegalArgumentException here. A trust manager passed alone is
            // ignored.
            if (socketFactory != null) sslSocketFactory(socketFactory, requireNotNull(trustManager))
        }
        .build()

    fun check(baseUrl: String, caps: RuntimeCapabilities): List<UpdateOffer> {
        val base = baseUrl.httpsUri()
        require(base.path.endsWith('/')) { "SOURCE_MUST_END_WITH_SLASH" }
        val bytes = fetch(base.resolve("index.json").toASCIIString()) { body ->
            body.byteStream().use { stream ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var total = 0
                while (true) {
                    val count = stream.read(buffer)
                    if (count < 0) break
                    total += count
                    // The cap is checked before writing, so a body over 12 MiB fails as soon as
                    // the running total passes it rather than after being buffered whole.
                    require(total <= 12 * 1024 * 1024) { "INDEX_TOO_LARGE" }
                    out.write(buffer, 0, count)
                }
                out.toByteArray()
            }
        }
        return UpdateIndex.decode(bytes, keys, caps)
    }

    fun download(offer: UpdateOffer, tempDir: Path): Path {
        offer.url.httpsUri()
        require(offer.size in 1..SafeArchive.ZIP_LIMIT)
        Files.createDirectories(tempDir)
        val file = Files.createTempFile(tempDir, "download-", ".part")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            fetch(offer.url) { body ->
                val declared = body.contentLength()
                // OkHttp reports -1 when the length is unknown. Any declared length must equal the
                // offer size before a byte is written.
                require(declared == -1L || declared == offer.size) { "DOWNLOAD_SIZE_MISMATCH" }
                body.byteStream().use { stream ->
                    Files.newOutputStream(file).use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val count = stream.read(buffer)
                            if (count < 0) break
                            total += count
                            require(total <= offer.size) { "DOWNLOAD_SIZE_MISMATCH" }
                            digest.update(buffer, 0, count)
                            output.write(buffer, 0, count)
                        }
                    }
                }
            }
            // Both checks are needed because the loop only caps the size from above, so a short
            // body gets through it and is caught by the total. The digest is compared as the
            // lowercase hex that hex produces.
            require(total == offer.size && hex(digest.digest()) == offer.sha256) {
                "DOWNLOAD_HASH_MISMATCH"
            }
            return file
        } catch (error: Exception) {
            // Any failure, including a size or hash mismatch, removes the partial file, so the
            // caller gets either a checked file or an exception.
            Files.deleteIfExists(file)
            throw error
        }
    }

    private fun <T> fetch(url: String, read: (ResponseBody) -> T): T {
        url.httpsUri()
        client.newCall(
            Request.Builder().url(url).get()
                .header("Accept", "application/octet-stream").build(),
        ).execute().use { response ->
            check(response.code == 200) { "UPDATE_SOURCE_UNAVAILABLE" }
            return read(requireNotNull(response.body))
        }
    }
}

/**
 * Each byte becomes two lowercase hex digits, with negative values shown unsigned: 10 gives 0a and
 * -1 gives ff.
 */
fun hex(bytes: ByteArray): String = bytes.joinToString("") { byte -> "%02x".format(byte) }
