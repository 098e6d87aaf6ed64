/*
 * Module-internal value holding a stem, its answer and an integer group.
 */
package cn.pririvo.aitutor.service

internal data class ReviewPracticeItem(
    val stem: String,
    val answer: String,
    val group: Int,
)
