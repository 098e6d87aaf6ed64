/*
 * Advances a flow definition by one event and returns a Transition with the updated state and
 * exactly one effect, or throws on an inconsistent state. The step first resumes a node that is
 * waiting for an external event, then follows routes and runs node operations until one of them
 * emits an effect. Progress lives in the state's variables under the keys _wait, _modes, _draft,
 * _published and _done. The caller must pass the returned state back in with the next event. The
 * publication guard checks a draft at generation, publish, publish confirmation and finish.
 */
package cn.pririvo.aitutor.skill.flows

import cn.pririvo.aitutor.skill.api.ContractViolation
import cn.pririvo.aitutor.skill.api.FlowEffect
import cn.pririvo.aitutor.skill.api.FlowEvent
import cn.pririvo.aitutor.skill.api.FlowState
import cn.pririvo.aitutor.skill.api.Mode
import cn.pririvo.aitutor.skill.api.Transition
import cn.pririvo.aitutor.skill.api.TurnFacts

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull

class FlowInterpreter(private val scope: ScopeRules) {
    private val guard = PublicationGuard()

    fun step(flow: FlowDefinition, state: FlowState, event: FlowEvent, facts: TurnFacts): Transition {
        // A mismatched flow id, an unknown node or a negative blocked-feedback count throws
        // instead of pausing.
        if (flow.id != state.flowId || state.nodeId !in flow.nodes || facts.blockedFeedbacks < 0) {
            throw ContractViolation("INVALID_FLOW_STATE")
        }

        // Shadows the parameter so the local helpers read and change one current state, which
        // means a pause returns every update and route hop made before it.
        var state = state
        fun pause(reason: String) = Transition(state, listOf(FlowEffect.Pause(reason)))
        fun update(vararg pairs: Pair<String, JsonElement>) {
            // Map plus pairs replaces keys that already exist, so a later value for the same key
            // wins.
            state = state.copy(variables = JsonObject(state.variables + pairs))
        }
        fun waitFor(kind: String, effect: FlowEffect): Transition {
            // Records the wait kind so that the next step goes through the resume branch below.
            update("_wait" to kotlinx.serialization.json.JsonPrimitive(kind))
            return Transition(state, listOf(effect))
        }

        // After FINISH has set _done, every event returns this pause and leaves the state
        // unchanged.
        if (state.variables["_done"] == kotlinx.serialization.json.JsonPrimitive(true)) {
            return pause("ALREADY_FINISHED")
        }
        // Resume a node that is waiting for an external event of a given kind.
        state.variables["_wait"]?.string()?.let { expected ->
            if (expected !in setOf("student", "model", "tool", "published")) {
                throw ContractViolation("INVALID_FLOW_STATE")
            }
            // The event must have the awaited kind and carry this node's id; otherwise the step
            // pauses with, for example, WAITING_MODEL and keeps _wait, so a later matching event
            // can still resume.
            if (event.kind != expected || event.payload["nodeId"] != kotlinx.serialization.json.JsonPrimitive(state.nodeId)) {
                return pause("WAITING_" + expected.uppercase())
            }
            val waitingNode = flow.nodes.getValue(state.nodeId)
            when (expected) {
                "published" -> {
                    // The stored draft is checked again against this turn's facts, then copied to
                    // _published, which FINISH requires.
                    val draft = state.variables["_draft"] ?: return pause("PUBLICATION_REQUIRED")
                    val decision = guard.check(FlowJson.draft(draft), facts, scope)
                    if (decision is Reject) return pause(decision.reason)
                    update("_published" to draft)
                }
                "model" -> {
                    val draftJson = event.payload["draft"] ?: return pause("INVALID_DRAFT")
                    // A draft that fails to parse pauses the flow; any exception other than
                    // ContractViolation propagates.
                    val candidate = try { FlowJson.draft(draftJson) } catch (e: ContractViolation) {
                        return pause("INVALID_DRAFT")
                    }
                    // Only the modes stored by GENERATE are accepted; if _modes is missing the
                    // list is empty and every mode is rejected.
                    val allowed = (state.variables["_modes"] as? JsonArray)
                        ?.map { it.string() }.orEmpty()
                    if (candidate.mode.name !in allowed) return pause("MODE_NOT_ALLOWED")
                    val decision = guard.check(candidate, facts, scope)
                    if (decision is Reject) return pause(decision.reason)
                    update("_draft" to draftJson)
                }
                "tool" -> {
                    if (event.payload["callId"] != kotlinx.serialization.json.JsonPrimitive(waitingNode.tool?.id)) {
                        return pause("WAITING_TOOL")
                    }
                    // Any status other than "ok" pauses and keeps the wait, so a later event can
                    // still resume the node.
                    if (event.payload["status"] != kotlinx.serialization.json.JsonPrimitive("ok")) {
                        return pause("TOOL_FAILED")
                    }
                }
            }
            // A successful resume moves to the node's next and clears _wait and _modes but keeps
            // _draft for PUBLISH; a waiting node without next counts as a corrupt state.
            state = state.copy(
                nodeId = waitingNode.next ?: throw ContractViolation("INVALID_FLOW_STATE"),
                variables = JsonObject(state.variables - "_wait" - "_modes"),
            )
        }

        // Follow routes and run nodes, bounded by a fixed step budget.
        repeat(32) {
            val node = flow.nodes[state.nodeId] ?: throw ContractViolation("INVALID_FLOW_STATE")
            // Routes are tested in order before the node's own operation, so a node with a
            // matching route never runs its operation.
            val route = node.routes.firstOrNull { evaluate(it.condition, state, event, facts) }
            if (route != null) {
                state = state.copy(nodeId = route.target)
                // Works like continue: the next pass starts at the route's target.
                return@repeat
            }
            when (node.operation) {
                Operation.ASK -> return waitFor("student", FlowEffect.AskStudent(node.prompt!!))
                Operation.AWAIT_STUDENT -> return waitFor("student", FlowEffect.AwaitStudent)
                Operation.GENERATE -> {
                    // An adaptive turn with certain input also allows SOLUTION and FEEDBACK,
                    // beyond the modes the guard grants.
                    val allowed = PublicationGuard.allowedModes(facts, scope)
                        .plus(if (facts.adaptive && !facts.uncertainInput) setOf(Mode.SOLUTION, Mode.FEEDBACK) else emptySet())
                    val candidates = node.modes.intersect(allowed)
                    if (candidates.isEmpty()) return pause("MODE_NOT_ALLOWED")
                    // Clears any earlier draft and publication so that an older draft cannot be
                    // published or finished after regeneration.
                    state = state.copy(variables = JsonObject(state.variables - "_draft" - "_published"))
                    update("_modes" to JsonArray(candidates.map { kotlinx.serialization.json.JsonPrimitive(it.name) }))
                    return waitFor("model", FlowEffect.Generate(node.promptId!!, candidates))
                }
                Operation.TOOL -> return waitFor("tool", FlowEffect.CallTool(node.tool!!))
                Operation.PUBLISH -> {
                    // A draft exists only after a model resume; publishing waits for a "published"
                    // event, which checks the draft once more.
                    val draft = state.variables["_draft"] ?: return pause("DRAFT_REQUIRED")
                    val typed = FlowJson.draft(draft)
                    val decision = guard.check(typed, facts, scope)
                    if (decision is Reject) return pause(decision.reason)
                    return waitFor("published", FlowEffect.Publish(typed))
                }
                Operation.FINISH -> {
                    val draft = state.variables["_published"] ?: return pause("PUBLICATION_REQUIRED")
                    val typed = FlowJson.draft(draft)
                    // Finishing needs a published draft that asks for completion and still passes
                    // the guard; _done then blocks every later step.
                    if (!typed.requestedCompletion) return pause("COMPLETION_NOT_REQUESTED")
                    val decision = guard.check(typed, facts, scope)
                    if (decision is Reject) return pause(decision.reason)
                    update("_done" to kotlinx.serialization.json.JsonPrimitive(true))
                    return Transition(state, listOf(FlowEffect.Finish(node.reason)))
                }
                // This sets no _wait, so the next step runs the routes from this node again.
                Operation.PAUSE -> return pause(node.reason!!)
            }
        }
        return pause("STEP_BUDGET_EXCEEDED")
    }

    private fun evaluate(
        condition: FlowCondition,
        state: FlowState,
        event: FlowEvent,
        facts: TurnFacts,
    ): Boolean = when (condition) {
        is FlowCondition.Exists -> field(facts, event, state, condition.field) != null &&
            field(facts, event, state, condition.field) != JsonNull
        is FlowCondition.Equals -> field(facts, event, state, condition.field) == condition.value
        is FlowCondition.AtLeast -> field(facts, event, state, condition.field)
            .let { (it as? kotlinx.serialization.json.JsonPrimitive)?.takeIf { p -> !p.isString }?.doubleOrNull }
            ?.takeIf(Double::isFinite)
            ?.let { it >= condition.value } == true
        is FlowCondition.All -> condition.conditions.all { evaluate(it, state, event, facts) }
        is FlowCondition.Any -> condition.conditions.any { evaluate(it, state, event, facts) }
        is FlowCondition.Not -> !evaluate(condition.condition, state, event, facts)
    }

    private fun field(
        facts: TurnFacts,
        event: FlowEvent,
        state: FlowState,
        path: String,
    ): JsonElement? = when (path) {
        "event.kind" -> kotlinx.serialization.json.JsonPrimitive(event.kind)
        "facts.hasAttempt" -> kotlinx.serialization.json.JsonPrimitive(facts.hasAttempt)
        "facts.blockedFeedbacks" -> kotlinx.serialization.json.JsonPrimitive(facts.blockedFeedbacks)
        "facts.uncertainInput" -> kotlinx.serialization.json.JsonPrimitive(facts.uncertainInput)
        "facts.practiceCreated" -> kotlinx.serialization.json.JsonPrimitive(facts.practiceCreated)
        "facts.reframed" -> kotlinx.serialization.json.JsonPrimitive(facts.reframed)
        "facts.closureReady" -> kotlinx.serialization.json.JsonPrimitive(facts.closureReady)
        else -> {
            // Any other path reads from the event payload if it has the "event.payload." prefix,
            // and from the variables otherwise. An unlisted "facts.x" path therefore looks up
            // variables["facts"]["x"].
            val root = if (path.startsWith("event.payload.")) event.payload else state.variables
            val parts = path.removePrefix("event.payload.").removePrefix("variables.").split('.')
            // Walks one key per segment. For example, "variables._draft.mode" reads
            // variables["_draft"]["mode"], and a missing key or a non-object step gives null.
            parts.fold(root as JsonElement?) { current, part -> (current as? JsonObject)?.get(part) }
        }
    }
}
