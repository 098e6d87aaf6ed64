/*
 * Converts a raw JSON reply into DisplayDraft values for display. decode accepts three shapes: an
 * array of drafts, an object holding a drafts array, or a single draft object, optionally wrapped
 * in verified_result. Each draft's blocks are parsed by the private blocks helper. Any exception
 * during parsing or mapping yields an empty list. Drafts with no blocks at the top level or in any
 * section are dropped.
 */
package cn.pririvo.aitutor.service

import cn.pririvo.aitutor.skill.api.ContentBlock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

object DeliveryContent {
    fun decode(raw: String): List<DisplayDraft> = runCatching {
        var root = serviceJson.parseToJsonElement(raw)
        // When verified_result is present as an object, it replaces the root, so the shape
        // matching below happens inside it.
        if (root is JsonObject) root.obj("verified_result")?.let { root = it }
        val payloads = when (root) {
            is JsonArray -> root.objects()
            is JsonObject -> (root["drafts"] as? JsonArray)?.objects() ?: listOf(root)
            else -> emptyList()
        }
        // Sections come either from an object, whose keys become titles in key order, or from an
        // array of objects with title and blocks fields.
        payloads.map { payload ->
            DisplayDraft(
                mode = payload.str("mode"),
                blocks = payload["blocks"].blocks(),
                sections = when (val sections = payload["sections"]) {
                    is JsonObject -> sections.toList().map { (title, value) -> title to value.blocks() }
                    is JsonArray -> sections.objects().map { it.str("title") to it["blocks"].blocks() }
                    else -> emptyList()
                },
            )
        }
    }.getOrDefault(emptyList())
        .filter { it.blocks.isNotEmpty() || it.sections.any { section -> section.second.isNotEmpty() } }

    /**
     * Only the first 500 entries are read, and a non-array gives an empty list. Entries that
     * aren't objects, or that fail their type's checks, are skipped.
     */
    private fun JsonElement?.blocks(): List<ContentBlock> = (this as? JsonArray)?.take(500)
        ?.mapNotNull { item ->
            val block = item as? JsonObject ?: return@mapNotNull null
            // The type is taken from type, then kind, then the first nested key present among
            // text, math, image and table; for example {"math":{"latex":"x"}} resolves to math.
            val type = block.str("type").ifBlank { block.str("kind") }
                .ifBlank { listOf("text", "math", "image", "table").firstOrNull { key -> block.obj(key) != null }.orEmpty() }
            // Fields are read from the object nested under the type name if there is one,
            // otherwise from the block itself.
            val value = block.obj(type) ?: block
            // Math defaults to display mode when display is missing or not a boolean. Tables keep
            // at most 32 headers, 200 rows and 32 cells per row, and drop rows that aren't arrays.
            when (type.lowercase()) {
                "text" -> (value.str("markdown").ifBlank { value.str("text") }).takeIf { it.isNotBlank() }
                    ?.let { ContentBlock.Text(it) }
                "math" -> value.str("latex").takeIf { it.isNotBlank() }
                    ?.let { ContentBlock.Math(it, (value["display"] as? JsonPrimitive)?.booleanOrNull ?: true) }
                "image" -> (value.str("assetId").ifBlank { value.str("asset_id") })
                    .takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,100}")) }
                    ?.let { ContentBlock.Image(it, value.str("caption")) }
                "table" -> ContentBlock.Table(
                    (value["headers"] as? JsonArray).orEmpty().take(32).map { cellText(it) },
                    (value["rows"] as? JsonArray).orEmpty().take(200)
                        .mapNotNull { row -> (row as? JsonArray)?.take(32)?.map { cellText(it) } },
                )
                else -> null
            }
        }.orEmpty()

    /**
     * Nested objects, arrays and JSON nulls all become empty strings.
     */
    private fun cellText(element: JsonElement): String = when (val primitive = element as? JsonPrimitive) {
        null -> ""
        else -> primitive.contentOrNull.orEmpty()
    }
}
