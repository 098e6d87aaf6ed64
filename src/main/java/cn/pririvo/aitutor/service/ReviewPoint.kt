/*
 * Review entry; a dueDays of zero counts as due in ReviewSubject.dueCount.
 */
package cn.pririvo.aitutor.service

data class ReviewPoint(
    val title: String,
    val source: String,
    val dueDays: Int,
    val mastered: Boolean,
)
