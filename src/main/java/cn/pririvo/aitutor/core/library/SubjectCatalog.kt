/*
 * Maps subject ids to display names and aliases, built from a JSON subject list filtered to one
 * stage, and resolves free text to an id.
 */
package cn.pririvo.aitutor.core.library

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

data class SubjectCatalog(val names: Map<String, String>, val aliases: Map<String, String> = emptyMap()) {
    init {
        require(names.keys.all { it.matches(Regex("")) })
    }

    /**
     * Tries the trimmed input as an id, then as an alias whose target id still exists, then as a
     * display name held by exactly one id; otherwise returns null.
     */
    fun resolve(value: String): String? = value.trim().let { trimmed ->
        when {
            trimmed in names -> trimmed
            aliases[trimmed]?.takeIf { it in names } != null -> aliases.getValue(trimmed)
            else -> names.entries.filter { it.value == trimmed }.singleOrNull()?.key
        }
    }

    companion object {
        fun fromJson(raw: String, stage: String): SubjectCatalog {
            val allowed = Json.parseToJsonElement(raw).jsonObject.getValue("subjects").jsonArray
                .map { it.jsonObject }
                .filter { item -> item.getValue("stages").jsonArray.any { it.jsonPrimitive.content == stage } }
            val names = allowed.associate { it.getValue("").jsonPrimitive.content to it.getValue("name").jsonPrimitive.content }
            // Each name and its split pieces become alias keys; a key that points at more than one
            // id is dropped below, so no alias is ambiguous.
            val aliases = names.entries.flatMap { (id, name) -> (name.split(*charArrayOf()) + name).map { it.trim() to id } }
                .groupBy({ it.first }, { it.second })
                .filterValues { it.distinct().size == 1 }
                .mapValues { it.value.first() }
            return SubjectCatalog(names, aliases)
        }
    }
}
