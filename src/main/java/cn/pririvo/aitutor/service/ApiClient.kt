package cn.pririvo.aitutor.service

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

val serviceJson: Json = Json { ignoreUnknownKeys = true }

/**
 * Returns default when the key is missing, holds an object or array, or is JSON null.
 */
fun JsonObject.str(key: String, default: String = ""): String {
    val p = this[key] as? JsonPrimitive ?: return default
    return p.contentOrNull ?: default
}

fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

fun JsonElement.objects(): List<JsonObject> =
    (this as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

/**
 * URLEncoder writes spaces as "+"; switching to %20 keeps them valid in paths, e.g. "a b" ->
 * "a%20b".
 */
fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")

@JvmName("encodePath")
fun String.encode(): String = encode(this)

fun jsonBody(vararg fields: Pair<String, String>): JsonObject = buildJsonObject {
    fields.forEach { put(it.first, it.second) }
}

/**
 * A missing or non-numeric task_revision becomes 0.
 */
fun parseRun(json: JsonObject): RunInfo = RunInfo(
    json.str("id"),
    json.str("status"),
    json.str("task_id"),
    json.str("teacher_id"),
    json.str("error_code"),
    json.str("task_revision").toIntOrNull() ?: 0,
)
