package cn.pririvo.aitutor.service

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Recursively drops sensitive keys (case- and underscore-insensitive) from legacy JSON data.
fun sanitizeLegacy(value: JsonElement): JsonElement = when (value) {
    is JsonObject -> JsonObject(
        value.filterKeys { it.lowercase().replace("_", "") !in setOf("apikey", "accesstoken", "refreshtoken", "authorization", "password", "secret", "privatekey", "systemprompt", "instructions", "headers") }
            .mapValues { sanitizeLegacy(it.value) },
    )
    is JsonArray -> JsonArray(value.map(::sanitizeLegacy))
    else -> value
}
