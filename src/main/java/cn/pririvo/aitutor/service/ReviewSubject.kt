/*
 * Groups review points under a subject; both counts are recomputed from points on every read.
 */
package cn.pririvo.aitutor.service

data class ReviewSubject(
    val id: String,
    val name: String,
    val examAvailable: Boolean,
    val points: List<ReviewPoint>,
) {
    val dueCount: Int
        get() = points.count { it.dueDays == 0 }

    val weakCount: Int
        get() = points.count { !it.mastered }
}
