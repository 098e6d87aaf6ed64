/*
 * Fetches an endpoint's model list off the main thread and turns every failure into one
 * DiscoveryFailure code. The steps run in a fixed order: config check, secret lookup, HTTP call,
 * then reply parsing, so the first step that fails decides the code.
 */
package cn.pririvo.aitutor.core.models

import cn.pririvo.aitutor.skill.flows.ContractJson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Lists the models an endpoint offers: GET {endpoint}/models with the gateway's Bearer rule,
 * reading each `data[]` entry as a [DiscoveredModel] (unknown keys ignored). Fails with a
 * [DiscoveryFailure] whose code the model screens map.
 */
class ModelDiscovery(private val secrets: SecretStore, client: OkHttpClient = OkHttpClient()) {
    /**
     * Redirects are not followed, so a 3xx reply ends as REQUEST_REJECTED, since isSuccessful
     * covers only 2xx codes.
     */
    private val http = client.newBuilder().followRedirects(false).followSslRedirects(false).build()
    private val listedJson = Json { ignoreUnknownKeys = true }

    suspend fun discover(config: ModelConfig): ModelCatalog = withContext(Dispatchers.IO) {
        try {
            validateModelConfig(config)
        } catch (_: ModelFailure) {
            throw DiscoveryFailure("INVALID_CONFIG")
        }
        // A blank alias means no key and no Authorization header. A set alias whose secret is
        // missing fails before any request is made.
        val key = if (config.secretAlias.isBlank()) null
        else secrets.get(config.secretAlias) ?: throw DiscoveryFailure("SECRET_UNAVAILABLE")
        val builder = Request.Builder().url(config.endpoint.toHttpUrl().newBuilder().addPathSegments("models").build()).get()
        if (key != null) {
            // OkHttp's header builder throws on characters a header value cannot carry; that is
            // reported as an unusable secret, not as a network error.
            try {
                builder.header("Authorization", "Bearer $key")
            } catch (_: Exception) {
                throw DiscoveryFailure("SECRET_UNAVAILABLE")
            }
        }
        val body = try {
            http.newCall(builder.build()).await().use { response ->
                if (response.code == 401 || response.code == 403) throw DiscoveryFailure("AUTHENTICATION")
                if (!response.isSuccessful) throw DiscoveryFailure("REQUEST_REJECTED")
                response.body?.bytes() ?: throw DiscoveryFailure("INVALID_REPLY")
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: DiscoveryFailure) {
            throw failure
        } catch (_: Exception) {
            throw DiscoveryFailure("NETWORK")
        }
        val listed = try {
            ContractJson.parseObject(body).getValue("data").jsonArray.map { listedJson.decodeFromJsonElement(DiscoveredModel.serializer(), it) }
        } catch (_: Exception) {
            throw DiscoveryFailure("INVALID_REPLY")
        }
        // Blank ids are dropped and the first entry for each id wins: ids [a, "", a, b] give [a,
        // b].
        ModelCatalog(listed.filter { it.id.isNotBlank() }.distinctBy { it.id })
    }
}
