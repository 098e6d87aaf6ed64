/*
 * Turns untrusted JSON bytes into a checked JSON object, and then into a TeachingDraft with typed
 * content blocks. parse limits size, nesting and duplicate keys with a character scan before
 * kotlinx parsing runs. draft limits an already built tree, sends it back through parse as text,
 * then reads each field. block maps one object to a ContentBlock by its type tag.
 */
package cn.pririvo.aitutor.skill.flows

import cn.pririvo.aitutor.skill.api.ContentBlock
import cn.pririvo.aitutor.skill.api.ContractViolation
import cn.pririvo.aitutor.skill.api.Mode
import cn.pririvo.aitutor.skill.api.TeachingDraft
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object FlowJson {
    fun parse(bytes: ByteArray): JsonObject {
        // Input must be between 1 byte and 1 MiB; empty or larger input fails, and malformed UTF-8
        // fails on the next line.
        require(bytes.size in 1..1_048_576)
        val text = bytes.decodeToString(throwOnInvalidSequence = true)
        // Pre-scan: limits combined nesting depth and rejects duplicate keys within an object.
        var depth = 0
        // Holds one key set per open object and pops it on the closing brace, so the same key may
        // recur in sibling or nested objects.
        val stack = ArrayDeque<MutableSet<String>>()
        var index = 0
        while (index < text.length) {
            when (text[index]) {
                '{' -> {
                    stack.addLast(mutableSetOf())
                    // Braces and brackets share one depth count; for example, 64 nested arrays
                    // pass and a 65th opening fails.
                    depth += 1
                    require(depth <= 64)
                }
                '}' -> {
                    require(stack.isNotEmpty())
                    stack.removeLast()
                    depth -= 1
                }
                '[' -> {
                    depth += 1
                    require(depth <= 64)
                }
                ']' -> depth -= 1
                '"' -> {
                    val start = index
                    index += 1
                    // Skips the string body so braces, brackets and quotes inside it are not
                    // counted; a backslash also skips the character after it.
                    while (index < text.length && text[index] != '"') {
                        if (text[index] == '\\') index += 1
                        index += 1
                    }
                    // An unterminated string fails here.
                    require(index < text.length)
                    val nextIndex = index + 1
                    var keyIndex = nextIndex
                    while (keyIndex < text.length && text[keyIndex].isWhitespace()) keyIndex += 1
                    // A string followed by a colon, with optional whitespace between, is treated
                    // as an object key.
                    if (keyIndex < text.length && text[keyIndex] == ':') {
                        // Decoding the quoted key makes escaped and plain spellings of one name
                        // collide; for {"a":1,"a":2} the second add returns false and require
                        // fails.
                        val key = Json.parseToJsonElement(text.substring(start, nextIndex)).string()
                        require(stack.isNotEmpty() && stack.last().add(key))
                    }
                }
            }
            index += 1
        }
        // The full parse still checks the syntax that the scan ignores.
        return Json.parseToJsonElement(text).obj()
    }

    fun draft(value: JsonElement): TeachingDraft = try {
        // The nested function shares this budget: each element costs one, plus the length of every
        // key and of all primitive content.
        var nodes = 1_048_576
        fun validate(element: JsonElement, depth: Int) {
            require(depth <= 64 && --nodes >= 0)
            when (element) {
                is JsonArray -> element.forEach { validate(it, depth + 1) }
                is JsonObject -> element.forEach { (key, child) ->
                    nodes -= key.length
                    validate(child, depth + 1)
                }
                is JsonPrimitive -> {
                    nodes -= element.content.length
                    require(nodes >= 0)
                }
            }
        }
        validate(value, 0)
        // Serializing and reparsing applies parse's size, depth and duplicate-key checks to the
        // tree.
        val root = parse(value.toString().toByteArray())
        root.fields(
            setOf("mode", "blocks", "sections", "conceptIds", "methodIds", "data", "requestedCompletion"),
            setOf("mode", "sections", "conceptIds", "methodIds", "data", "requestedCompletion"),
        )
        TeachingDraft(
            mode = Mode.valueOf(root.string("mode")),
            blocks = root["blocks"]?.array().orEmpty().map { it.block() },
            sections = root.getValue("sections").obj().mapValues { (_, value) -> value.array().map { it.block() } },
            conceptIds = root.array("conceptIds").map { it.string() },
            methodIds = root.array("methodIds").map { it.string() },
            data = root.getValue("data").obj(),
            requestedCompletion = root.boolean("requestedCompletion"),
        )
    } catch (error: ContractViolation) {
        // Contract violations pass through unchanged; any other failure becomes INVALID_DRAFT,
        // including failed require checks, unknown modes and unknown block types.
        throw error
    } catch (e: Exception) {
        throw ContractViolation("INVALID_DRAFT")
    }

    internal fun JsonElement.block(): ContentBlock {
        val node = obj()
        // Each type tag allows its own key set; caption and table cells may be null, and any other
        // tag throws.
        return when (node.string("type")) {
            "math" -> {
                node.fields(setOf("type", "latex", "display"))
                ContentBlock.Math(node.string("latex"), node.boolean("display"))
            }
            "text" -> {
                node.fields(setOf("type", "markdown"))
                ContentBlock.Text(node.string("markdown"))
            }
            "image" -> {
                node.fields(setOf("type", "assetId", "caption"))
                ContentBlock.Image(node.string("assetId"), node.getValue("caption").string(nullable = true))
            }
            "table" -> {
                node.fields(setOf("type", "headers", "rows"))
                ContentBlock.Table(
                    node.array("headers").map { it.string() },
                    node.array("rows").map { row -> row.array().map { cell -> cell.string(nullable = true) } },
                )
            }
            else -> error("Unknown content block")
        }
    }
}
