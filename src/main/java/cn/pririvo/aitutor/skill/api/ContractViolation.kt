package cn.pririvo.aitutor.skill.api

/** A skill contract (manifest, flow, draft) broken; [code] names the rule. */
class ContractViolation(val code: String) : Exception(code)
