package cn.pririvo.aitutor.skill.flows

/** The guard refuses; [reason] is the code reported for it. */
data class Reject(val reason: String) : GuardDecision
