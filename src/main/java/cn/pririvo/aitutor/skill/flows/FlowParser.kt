/*
 * Turns JSON bytes into a validated FlowDefinition of nodes keyed by id. parse checks the root and
 * builds each node through node, which parses route predicates recursively through condition and
 * conditionChildren. It then confirms that the entry, every next and every route target names an
 * existing node. Everything runs inside checked, so a failed require or error becomes
 * ContractViolation("INVALID_FLOW"), while codes thrown on purpose, such as UNKNOWN_OPERATION or
 * UNKNOWN_PREDICATE, pass through unchanged.
 */
package cn.pririvo.aitutor.skill.flows

import cn.pririvo.aitutor.skill.api.ContractViolation
import cn.pririvo.aitutor.skill.api.Mode
import cn.pririvo.aitutor.skill.api.ToolCall
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double

internal class FlowParser {
    fun parse(bytes: ByteArray): FlowDefinition = checked("INVALID_FLOW") {
        val root = FlowJson.parse(bytes)
        root.fields(setOf("formatVersion", "id", "entry", "nodes"))
        // The message lambda throws its own ContractViolation, so a wrong version surfaces as
        // UNSUPPORTED_FORMAT instead of being rewritten to INVALID_FLOW by checked.
        require(root.integer("formatVersion") == 1) { throw ContractViolation("UNSUPPORTED_FORMAT") }
        val nodes = root.array("nodes")
        require(nodes.size in 1..512)
        val parsed = nodes.map { node(it.obj()) }
        // Duplicate ids must fail here because associateBy below would keep only the last node
        // with that id.
        require(parsed.map { it.id }.toSet().size == parsed.size)
        val byId = parsed.associateBy { it.id }
        val entry = root.string("entry")
        require(entry in byId)
        // Only the existence of targets is checked here, not reachability or cycles.
        parsed.forEach { item ->
            item.next?.let { require(it in byId) }
            item.routes.forEach { require(it.target in byId) }
        }
        FlowDefinition(root.string("id"), entry, byId)
    }

    private fun node(value: JsonObject): FlowNode {
        val kind = value.string("kind")
        val common = setOf("id", "kind", "routes")
        // The allowed keys are the common three plus the kind's own. For "finish" that gives {id,
        // kind, routes, reason} with only id and kind required, while "pause" must carry reason.
        // An unknown kind throws UNKNOWN_OPERATION before any other key is read.
        val fields = common + when (kind) {
            "askStudent" -> setOf("prompt", "next")
            "generate" -> setOf("promptId", "modes", "next")
            "callTool" -> setOf("call", "next")
            "awaitStudent" -> setOf("next")
            "publish" -> setOf("next")
            "finish" -> emptySet()
            "pause" -> setOf("reason")
            else -> throw ContractViolation("UNKNOWN_OPERATION")
        } + if (kind == "finish") setOf("reason") else emptySet()
        // Routes are always optional; a finish node may also carry an optional reason.
        value.fields(fields, fields - setOf("routes") - if (kind == "finish") setOf("reason") else emptySet())
        // A non-array routes value falls back to an empty list here and is then rejected by the
        // check that follows. Each route needs exactly when and target, and its condition starts
        // at depth 0.
        val routes = (value["routes"] as? JsonArray ?: JsonArray(emptyList()))
            .also { require(it.size <= 64) }
            .map { route ->
                route.obj().also { it.fields(setOf("when", "target")) }
                    .let { FlowRoute(condition(it.getValue("when").obj(), 0), it.string("target")) }
            }
        if ("routes" in value) require(value["routes"] is JsonArray)
        // Modes go into a set, so repeated names collapse, and a generate node must name at least
        // one.
        val modes = if (kind == "generate") value.array("modes").map { Mode.valueOf(it.string()) }.toSet() else emptySet()
        require(kind != "generate" || modes.isNotEmpty())
        // The else branch can only be "pause", because unknown kinds already threw.
        val operation = when (kind) {
            "askStudent" -> Operation.ASK
            "generate" -> Operation.GENERATE
            "callTool" -> Operation.TOOL
            "awaitStudent" -> Operation.AWAIT_STUDENT
            "publish" -> Operation.PUBLISH
            "finish" -> Operation.FINISH
            else -> Operation.PAUSE
        }
        val call = if (kind == "callTool") {
            val rawCall = value.getValue("call").obj()
            rawCall.fields(setOf("id", "name", "apiVersion", "arguments"))
            val name = rawCall.string("name")
            // Only these five tool names pass, apiVersion must be the integer 1, and arguments
            // must be a JSON object.
            require(name in setOf("records.search", "materials.render", "practice.create", "review.build", "assessment.save"))
            require(rawCall.integer("apiVersion") == 1)
            ToolCall(rawCall.string("id"), name, 1, rawCall.getValue("arguments").obj())
        } else null
        // Optional fields read as null when absent, but a present blank string or JSON null fails
        // string() and rejects the flow.
        return FlowNode(value.string("id"), operation, value["next"]?.string(), routes, value["prompt"]?.string(), value["promptId"]?.string(), modes, call, value["reason"]?.string())
    }

    private fun condition(value: JsonObject, depth: Int): FlowCondition {
        // Depth rises by one per all, any or not level, so 16 nesting levels (0 through 15) are
        // allowed.
        require(depth < 16)
        return when (value.string("op")) {
            "exists" -> { value.fields(setOf("op", "field")); FlowCondition.Exists(conditionField(value)) }
            "equals" -> {
                value.fields(setOf("op", "field", "value"))
                // JsonNull is itself a JsonPrimitive, so it is excluded explicitly; numbers also
                // fail, which leaves only strings and booleans.
                FlowCondition.Equals(conditionField(value), (value.getValue("value") as? JsonPrimitive ?: error("primitive required")).also {
                    require(it != JsonNull && (it.isString || it.booleanOrNull != null))
                })
            }
            "atLeast" -> {
                value.fields(setOf("op", "field", "value"))
                val number = value.getValue("value") as? JsonPrimitive ?: error("number required")
                // Quoted numbers are rejected, and a boolean or null literal fails when read as a
                // double.
                require(!number.isString && number.double.isFinite())
                FlowCondition.AtLeast(conditionField(value), number.double)
            }
            "all" -> { value.fields(setOf("op", "conditions")); FlowCondition.All(conditionChildren(value, depth)) }
            "any" -> { value.fields(setOf("op", "conditions")); FlowCondition.Any(conditionChildren(value, depth)) }
            "not" -> { value.fields(setOf("op", "condition")); FlowCondition.Not(condition(value.getValue("condition").obj(), depth + 1)) }
            else -> throw ContractViolation("UNKNOWN_PREDICATE")
        }
    }

    // Only known facts or prefixed event payload / variable paths may be referenced.
    private fun conditionField(value: JsonObject): String = value.string("field").also {
        // For example "variables.score" and "event.payload.answer" match the pattern, but
        // "facts.score" fails because only the listed facts are allowed. The part after the prefix
        // is 1 to 128 characters and starts with a letter.
        require(it in setOf("facts.hasAttempt", "facts.blockedFeedbacks", "facts.reframed", "facts.uncertainInput", "facts.practiceCreated", "facts.closureReady", "event.kind", "variables._published.mode") || Regex("(event\\.payload|variables)\\.[A-Za-z][A-Za-z0-9_.-]{0,127}").matches(it))
    }

    private fun conditionChildren(value: JsonObject, depth: Int): List<FlowCondition> = value.array("conditions").also {
        // A group needs 1 to 64 children, each parsed one level deeper.
        require(it.size in 1..64)
    }.map { condition(it.obj(), depth + 1) }
}
