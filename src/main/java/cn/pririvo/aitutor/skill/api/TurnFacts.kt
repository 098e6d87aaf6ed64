package cn.pririvo.aitutor.skill.api

/**
 * The last four fields default to false or 0 and may be omitted; counts are not range-checked.
 */
data class TurnFacts(
    val hasAttempt: Boolean,
    val blockedFeedbacks: Int,
    val reframed: Boolean,
    /** Input is submitted text but is partial/low-evidence even if semantically substantive. */
    val uncertainInput: Boolean,
    val practiceCreated: Boolean,
    val closureReady: Boolean,
    val adaptive: Boolean = false,
    val solutionAuthorized: Boolean = false,
    val finalAnswer: Boolean = false,
    val guidanceQuestions: Int = 0,
)
