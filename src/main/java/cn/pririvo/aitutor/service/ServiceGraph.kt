/*
 * Builds the app's service objects once from an Android context and wires them together. A device
 * id lives in a private preferences file. An endpoint comes from a system property or the build
 * config, and feeds a transport and encrypted session store into the API client. A view model gets
 * that client plus callbacks that keep per-profile drafts, photo paths and payment order numbers
 * in the same preferences file. Exam drafts are stored there as JSON text under "exam-" keys.
 */
package cn.pririvo.aitutor.service

import android.content.Context
import cn.pririvo.aitutor.BuildConfig
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.copy.loadUiCopy
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.jsonObject

class ServiceGraph(context: Context) {
    /**
     * Holding the application context rather than the one passed in keeps the graph from retaining
     * a shorter-lived context.
     */
    private val app = context.applicationContext
    val uiCopy: UiCopy = loadUiCopy(app.assets)
    private val preferences = app.getSharedPreferences("service-device", Context.MODE_PRIVATE)
    /**
     * The id is made on first launch and saved synchronously; if commit returns false, check
     * throws, so construction fails rather than hand out an id that would change on the next
     * launch.
     */
    val deviceId: String = preferences.getString("device_id", null) ?: UUID.randomUUID().toString().also {
        check(preferences.edit().putString("device_id", it).commit())
    }
    /**
     * The JVM system property aitutor.service.url, when given, points the client at another
     * service (a stand-in on 127.0.0.1) and allows plain http on loopback.
     */
    private val endpoint = System.getProperty("aitutor.service.url")
        ?.let { TrustedEndpoint(it, debug = true) }
        ?: TrustedEndpoint(BuildConfig.SERVICE_BASE_URL, debug = BuildConfig.DEBUG)
    private val sessions = EncryptedSessionStore(app)
    private val transport = UrlTransport(endpoint)
    /**
     * The same transport instance fills two of the client's parameters.
     */
    val api = ApiClient(endpoint, transport, sessions, transport)
    val viewModel = ServiceViewModel(
        api = api,
        deviceId = deviceId,
        copy = uiCopy,
        runStores = { profileId -> PreferencesRunStore(app, profileId) },
        saveDraft = { profileId, text, attempt ->
            preferences.edit().putString("draft-$profileId", text).putString("attempt-$profileId", attempt).apply()
        },
        loadDraft = { profileId ->
            val text = preferences.getString("draft-$profileId", "").orEmpty()
            text to preferences.getString("attempt-$profileId", "").orEmpty()
        },
        savePhoto = { profileId, path -> check(preferences.edit().putString("photo-$profileId", path).commit()) },
        loadPhoto = { profileId -> preferences.getString("photo-$profileId", null) },
        savePayment = { profileId, orderNo -> check(preferences.edit().putString("payment-$profileId", orderNo).commit()) },
        loadPayment = { profileId -> preferences.getString("payment-$profileId", null) },
        clearExamDraft = { key -> preferences.edit().remove("exam-$key").apply() },
    )
    val legacy = LegacyReadOnlyIndex(File(app.noBackupFilesDir, "learning/workspaces"))

    /**
     * Returns an empty map both when nothing is stored and when the stored text fails to parse as
     * a JSON object.
     */
    internal fun loadExamDraft(key: String): Map<String, String> {
        val encoded = preferences.getString("exam-$key", null) ?: return emptyMap()
        return runCatching {
            val json = serviceJson.parseToJsonElement(encoded).jsonObject
            json.keys.associateWith { json.str(it) }
        }.getOrDefault(emptyMap())
    }

    /**
     * Uses apply, which saves in the background without reporting failure, unlike the
     * commit-and-check used for photo and payment values.
     */
    internal fun saveExamDraft(key: String, answers: Map<String, String>) {
        preferences.edit().putString(
            "exam-$key",
            jsonBody(*answers.toList().toTypedArray()).toString(),
        ).apply()
    }
}
