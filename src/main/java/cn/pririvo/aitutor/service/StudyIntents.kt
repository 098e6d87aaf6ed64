/*
 * Holds study intent codes, flags review intents and builds labelled activity choices.
 */
package cn.pririvo.aitutor.service

import cn.pririvo.aitutor.copy.UiCopy

object StudyIntents {
    const val PROBLEM = "PROBLEM"
    val supported = setOf(PROBLEM, "CONCEPT", "ASSESS", "REVIEW", "EXAM", "RECOGNIZE")

    fun isReview(intent: String): Boolean = intent in setOf("REVIEW", "EXAM")

    /**
     * Offers only three of the six supported codes, with labels from copy.
     */
    fun choices(copy: UiCopy): List<Pair<String, String>> = listOf(
        PROBLEM to copy.get("service.activity.problem"),
        "CONCEPT" to copy.get("service.activity.concept"),
        "ASSESS" to copy.get("service.activity.assessment"),
    )
}
