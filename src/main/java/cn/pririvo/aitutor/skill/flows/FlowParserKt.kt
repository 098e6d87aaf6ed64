/*
 * Strict JSON readers for flow parsing. Each typed accessor throws on a missing key or the wrong
 * type, and checked turns those failures into a single ContractViolation code.
 */
@file:JvmName("FlowParserKt")

package cn.pririvo.aitutor.skill.flows

import cn.pririvo.aitutor.skill.api.ContractViolation
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * ContractViolation is rethrown as is, so specific codes survive. Any other Exception, including
 * failures from require and error, becomes ContractViolation(code), and Throwables that are not
 * Exceptions still propagate.
 */
inline fun <T> checked(code: String, action: () -> T): T = try {
    action()
} catch (error: ContractViolation) {
    throw error
} catch (exception: Exception) {
    throw ContractViolation(code)
}

fun JsonElement.obj(): JsonObject = this as? JsonObject ?: error("Object required")

fun JsonElement.array(): JsonArray = this as? JsonArray ?: error("Array required")

/**
 * Blank strings are rejected unless allowBlank or nullable is set; with nullable, JSON null reads as "".
 */
fun JsonElement.string(allowBlank: Boolean = false, nullable: Boolean = false): String =
    if (nullable && this is JsonNull) "" else
    (this as? JsonPrimitive)?.takeIf { it.isString && (allowBlank || nullable || it.content.isNotBlank()) }?.content ?: error("String required")

fun JsonObject.string(key: String): String = getValue(key).string()

fun JsonObject.array(key: String): JsonArray = getValue(key).array()

/**
 * Quoted numbers fail, and intOrNull gives null for fractions or values beyond Int range, so 1.5
 * is rejected.
 */
fun JsonObject.integer(key: String): Int =
    (getValue(key) as? JsonPrimitive)?.takeUnless { it.isString }?.intOrNull ?: error("Integer required")

/**
 * Only the unquoted literals true and false pass; the string "true" fails.
 */
fun JsonObject.boolean(key: String): Boolean =
    (getValue(key) as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull ?: error("Boolean required")

// Rejects unknown keys and missing required keys.
fun JsonObject.fields(allowed: Set<String>, required: Set<String> = allowed) =
    require(keys.all { it in allowed } && keys.containsAll(required))
