/*
 * Holds a serializable review window for one workspace: its subjects and knowledge points, plus a
 * half-open time range whose bounds are checked when the scope is built.
 */
package cn.pririvo.aitutor.core.review

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.serialization.Serializable

@Serializable
data class ReviewScope(
    val workspaceId: String,
    val subjectIds: Set<String>,
    val knowledgeIds: Set<String>,
    val fromInclusive: String,
    val toExclusive: String,
    val timezone: String = "Asia/Shanghai",
) {
    init {
        require(workspaceId.isNotBlank() && subjectIds.isNotEmpty())
        // The zone is parsed only so that an unknown zone ID throws at construction.
        ZoneId.of(timezone)
        require(fromInclusive.date < toExclusive.date)
    }

    /**
     * Compares parsed instants, so equal moments written with different offsets match, and an
     * unparseable timestamp throws instead of returning false.
     */
    operator fun contains(at: String): Boolean =
        at.date >= fromInclusive.date && at.date < toExclusive.date

    private val String.date: Instant get() = OffsetDateTime.parse(this).toInstant()
}
