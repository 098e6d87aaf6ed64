/*
 * Describes a learner by stage, grade, subject and concept sets; the other fields have defaults.
 */
package cn.pririvo.aitutor.skill.api

/**
 * learnedConcepts must be given, while learningConcepts defaults to an empty set.
 */
data class LearnerContext(
    val stage: Stage,
    val grade: Int,
    val subject: String,
    val learnedConcepts: Set<String>,
    val schoolSystem: String = "SIX_THREE",
    val learningConcepts: Set<String> = emptySet(),
    val textbook: String = "",
)
