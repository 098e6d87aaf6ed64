package cn.pririvo.aitutor.updates

import android.net.Uri
import cn.pririvo.aitutor.navigation.appComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.pririvo.aitutor.navigation.activeWorkspace
import cn.pririvo.aitutor.navigation.answerPicker
import cn.pririvo.aitutor.navigation.clickWhenEnabled
import cn.pririvo.aitutor.navigation.launchLocalApp
import cn.pririvo.aitutor.navigation.localGraph
import cn.pririvo.aitutor.navigation.openMineRow
import cn.pririvo.aitutor.navigation.waitForText
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The skill updates page against a local https source serving an index and a bundle,
 * then a local zip imported, activated and rolled back, and old versions collected. Bundles are
 * the built-in one at other versions, signed with the build's signing key.
 */
@RunWith(AndroidJUnit4::class)
class SkillUpdatesPageTest {
    @get:Rule
    val compose = appComposeRule()
    private val dir = Files.createTempDirectory("updates").toFile()
    private var server: HttpsServer? = null

    @After
    fun stop() {
        server?.stop(0)
        listOf("trustStore", "trustStorePassword", "trustStoreType").forEach { System.clearProperty("javax.net.ssl.$it") }
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private fun sha256(bytes: ByteArray) = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    /** The built-in bundle re-versioned as [version], its manifest signed again. */
    private fun bundle(version: String): Pair<ByteArray, ByteArray> {
        val entries = linkedMapOf<String, ByteArray>()
        ZipInputStream(File("src/main/assets/skills/initial.zip").inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entries[it.name] = zip.readBytes() }
        }
        val manifest = entries.getValue("manifest.json").decodeToString()
            .replace("\"version\": \"1.0.0\"", "\"version\": \"$version\"").encodeToByteArray()
        val pem = File("build/skill-signing-key.pem").readText()
        val key = Base64.getMimeDecoder().decode(pem.substringAfter("-----BEGIN PRIVATE KEY-----").substringBefore("-----END PRIVATE KEY-----"))
        entries["manifest.json"] = manifest
        entries["signature.sig"] = Signature.getInstance("SHA256withECDSA").run {
            initSign(KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(key)))
            update(manifest)
            sign()
        }
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip -> entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() } }
        }.toByteArray()
        return zip to manifest
    }

    /** An https server on 127.0.0.1 with a fresh self-signed certificate that the JVM is told to trust. */
    private fun serve(files: (Int) -> Map<String, ByteArray>): Int {
        val store = File(dir, "tls.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "local", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
            "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-keystore", store.path, "-storetype", "PKCS12", "-storepass", "changeit",
        ).redirectErrorStream(true).start().waitFor()
        check(made == 0) { "keytool failed" }
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        val served by lazy { files(https.address.port) }
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.createContext("/") { exchange ->
            val body = served[exchange.requestURI.path.removePrefix("/")]
            if (body == null) exchange.sendResponseHeaders(404, -1)
            else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        https.start()
        server = https
        return https.address.port
    }

    @Test
    fun aSourceIsCheckedAndInstalledALocalZipImportedActivatedAndRolledBack() {
        val graph = localGraph()
        val copy = graph.uiCopy
        activeWorkspace(graph)
        val (remote, remoteManifest) = bundle("1.0.1")
        val port = serve { port ->
            val offer = """{"id":"builtin-tutor","version":"1.0.1","manifestSha256":"${sha256(remoteManifest)}","signerId":"builtin",
                |"engineMin":3,"engineMax":3,"url":"https://127.0.0.1:$port/builtin-1.0.1.zip","size":${remote.size},"sha256":"${sha256(remote)}"}""".trimMargin()
            mapOf("index.json" to """{"formatVersion":1,"offers":[$offer]}""".toByteArray(), "builtin-1.0.1.zip" to remote)
        }
        val activity = launchLocalApp().get()
        compose.openMineRow("mine-updates")
        compose.waitForText(copy.format("updates.currentVersion", "name" to "1.0.0"))

        // Only a plain https address is saved.
        compose.onNodeWithContentDescription(copy.get("updates.source.enable")).performClick()
        compose.onNodeWithTag("skill-source").performTextInput("http://127.0.0.1:$port/")
        compose.clickWhenEnabled(copy.get("updates.source.save"))
        compose.waitForText(copy.get("updates.notice.failed"))
        compose.onNodeWithTag("skill-source").performTextReplacement("https://127.0.0.1:$port/")
        compose.clickWhenEnabled(copy.get("updates.source.save"))
        compose.waitForText(copy.get("updates.source.saved"))

        compose.clickWhenEnabled(copy.get("updates.check"))
        compose.waitForText(copy.get("updates.check.done"))
        compose.clickWhenEnabled(copy.format("updates.offer.install", "name" to "1.0.1"))
        compose.waitForText(copy.get("updates.install.done"))

        val local = Uri.parse("content://documents/builtin-1.0.2.zip")
        shadowOf(activity.contentResolver).registerInputStream(local, bundle("1.0.2").first.inputStream())
        compose.clickWhenEnabled(copy.get("updates.import"))
        answerPicker(activity, local)
        compose.waitForText(copy.get("updates.installedLocal"))
        assertEquals(listOf("1.0.0", "1.0.1", "1.0.2"), graph.skillUpdates.installed().map { it.version }.sorted())

        compose.clickWhenEnabled(copy.format("updates.versionRow.activate", "name" to "1.0.2"))
        compose.waitForText(copy.format("updates.activate.done", "name" to "1.0.2"))
        assertEquals("1.0.2", graph.skillUpdates.active().version)

        compose.clickWhenEnabled(copy.get("updates.rollback"))
        compose.waitForText(copy.format("updates.rollback.done", "name" to "1.0.0"))
        assertEquals("1.0.0", graph.skillUpdates.active().version)

        // Collecting garbage keeps the active version and the one a rollback returns to.
        compose.clickWhenEnabled(copy.get("updates.gc"))
        compose.waitForText(copy.get("updates.gc.done").substringBefore("{"))
        assertTrue(graph.skillUpdates.installed().map { it.version }.containsAll(listOf("1.0.0", "1.0.2")))
    }
}
