/*
 * Defines the closed set of effects a lesson flow node may emit, from student prompts to
 * generation, publishing, tool calls, pausing and finishing.
 */
package cn.pririvo.aitutor.skill.api

/** Effects emitted by lesson flow nodes. */
sealed interface FlowEffect {
    data class AskStudent(val prompt: String) : FlowEffect
    data object AwaitStudent : FlowEffect
    /**
     * Pairs a prompt id with the set of Mode values this generation step allows.
     */
    data class Generate(val promptId: String, val allowedModes: Set<Mode>) : FlowEffect
    data class Publish(val draft: TeachingDraft) : FlowEffect
    data class CallTool(val call: ToolCall) : FlowEffect
    data class Pause(val reason: String) : FlowEffect
    /**
     * The reason defaults to null, so Finish() carries no reason.
     */
    data class Finish(val reason: String? = null) : FlowEffect
}
