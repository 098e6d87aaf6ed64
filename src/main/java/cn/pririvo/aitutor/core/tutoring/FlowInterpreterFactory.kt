/*
 * Function object that builds a new FlowInterpreter from the given ScopeRules on every call.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.skill.flows.FlowInterpreter
import cn.pririvo.aitutor.skill.flows.ScopeRules

internal object FlowInterpreterFactory : kotlin.Function1<ScopeRules, FlowInterpreter> {
    override fun invoke(scopeRules: ScopeRules) = FlowInterpreter(scopeRules)
}
