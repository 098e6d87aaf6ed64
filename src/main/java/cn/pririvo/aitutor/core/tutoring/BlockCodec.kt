/*
 * Writes content blocks and teaching drafts as JSON objects keyed by the names FlowJson reads, so
 * a key renamed here must be renamed on the reading side too.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.skill.api.ContentBlock
import cn.pririvo.aitutor.skill.api.TeachingDraft
import cn.pririvo.aitutor.skill.flows.FlowJson
import cn.pririvo.aitutor.skill.flows.array
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A JSON array of content blocks as FlowJson reads them; throws on any other shape. */
fun decodeBlocks(value: JsonElement): List<ContentBlock> = value.array().map { with(FlowJson) { it.block() } }

/**
 * Without this JVM name, the extension and the top-level decodeBlocks would both compile to a
 * static decodeBlocks(JsonElement) in the same file class and clash.
 */
@JvmName("decodeBlocksOf")
fun JsonElement.decodeBlocks(): List<ContentBlock> = decodeBlocks(this)

/** The wire form decodeBlocks and FlowJson read back. */
fun encodeBlocks(blocks: List<ContentBlock>): JsonArray = JsonArray(blocks.map { block ->
    buildJsonObject {
        when (block) {
            is ContentBlock.Text -> { put("type", "text"); put("markdown", block.markdown) }
            is ContentBlock.Math -> { put("type", "math"); put("latex", block.latex); put("display", block.display) }
            is ContentBlock.Image -> { put("type", "image"); put("assetId", block.assetId); put("caption", block.caption) }
            is ContentBlock.Table -> {
                put("type", "table")
                // Headers and every row's cells are written as JSON strings, rows as nested
                // arrays, e.g. [["a","b"],["c","d"]].
                put("headers", JsonArray(block.headers.map(::JsonPrimitive)))
                put("rows", JsonArray(block.rows.map { row -> JsonArray(row.map(::JsonPrimitive)) }))
            }
        }
    }
})

/** A draft in FlowJson.draft's schema. */
fun encodeDraft(draft: TeachingDraft): JsonObject = buildJsonObject {
    // The mode is stored by its name string, so renaming a constant changes what is written.
    put("mode", draft.mode.name)
    put("blocks", encodeBlocks(draft.blocks))
    // Section names stay as keys, each mapped to its own block array.
    put("sections", JsonObject(draft.sections.mapValues { (_, blocks) -> encodeBlocks(blocks) }))
    put("conceptIds", JsonArray(draft.conceptIds.map(::JsonPrimitive)))
    put("methodIds", JsonArray(draft.methodIds.map(::JsonPrimitive)))
    put("data", draft.data)
    put("requestedCompletion", draft.requestedCompletion)
}
