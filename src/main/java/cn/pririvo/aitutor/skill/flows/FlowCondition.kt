/*
 * Models conditions as a tree: leaves test one named field, while All, Any and Not wrap other
 * conditions.
 */
package cn.pririvo.aitutor.skill.flows

import kotlinx.serialization.json.JsonPrimitive

sealed interface FlowCondition {
    data class Exists(val field: String) : FlowCondition
    data class Equals(val field: String, val value: JsonPrimitive) : FlowCondition
    /**
     * The threshold is stored as Double, so an integer limit like 3 becomes 3.0.
     */
    data class AtLeast(val field: String, val value: Double) : FlowCondition
    data class All(val conditions: List<FlowCondition>) : FlowCondition
    /**
     * Inside this interface, the name Any means this nested case, not Kotlin's Any.
     */
    data class Any(val conditions: List<FlowCondition>) : FlowCondition
    data class Not(val condition: FlowCondition) : FlowCondition
}
