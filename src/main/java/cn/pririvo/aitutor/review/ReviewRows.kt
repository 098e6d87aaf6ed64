/*
 * Converts stored review data into display pieces: a level string becomes a ReviewRowKind, which
 * picks a localized label and an icon, and the review time and source title become optional
 * captions.
 */
package cn.pririvo.aitutor.review

import androidx.compose.ui.graphics.vector.ImageVector
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.ui.UiIcons
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit

/**
 * Null or unmatched levels become UNKNOWN, UNRESOLVED becomes WRONG, and no string yields
 * MASTERED.
 */
fun reviewRowKind(level: String?): ReviewRowKind =
    when (level) {
        "EXPLAINED" -> ReviewRowKind.EXPLAINED
        "CONSOLIDATED" -> ReviewRowKind.CONSOLIDATED
        "ASSISTED" -> ReviewRowKind.ASSISTED
        "INDEPENDENT" -> ReviewRowKind.INDEPENDENT
        "UNRESOLVED" -> ReviewRowKind.WRONG
        else -> ReviewRowKind.UNKNOWN
    }

fun reviewRowLabel(copy: UiCopy, kind: ReviewRowKind): String =
    when (kind) {
        ReviewRowKind.UNKNOWN -> copy.get("review.unknown")
        ReviewRowKind.EXPLAINED -> copy.get("review.explained")
        ReviewRowKind.ASSISTED -> copy.get("review.assisted")
        ReviewRowKind.INDEPENDENT -> copy.get("review.independent")
        ReviewRowKind.CONSOLIDATED -> copy.get("review.consolidated")
        ReviewRowKind.MASTERED -> copy.get("review.mastered")
        ReviewRowKind.WRONG -> copy.get("review.wrong")
    }

fun reviewRowIcon(kind: ReviewRowKind): ImageVector =
    when (kind) {
        ReviewRowKind.UNKNOWN -> UiIcons.help
        ReviewRowKind.EXPLAINED -> UiIcons.help
        ReviewRowKind.ASSISTED -> UiIcons.help
        ReviewRowKind.INDEPENDENT -> UiIcons.check
        ReviewRowKind.CONSOLIDATED -> UiIcons.check
        ReviewRowKind.MASTERED -> UiIcons.check
        ReviewRowKind.WRONG -> UiIcons.warning
    }

fun nextReviewLabel(copy: UiCopy, nextReviewAt: OffsetDateTime?, today: LocalDate): String? =
    nextReviewAt?.toLocalDate()?.let {
        // Counts calendar days between the dates, so a review on the 12th seen on the 10th gives 2
        // and formats review.next.days with n = 2; overdue dates give zero or less and show the
        // today text.
        val days = ChronoUnit.DAYS.between(today, it)
        if (days <= 0) copy.get("review.next.today") else copy.format("review.next.days", "n" to days.toString())
    }

/**
 * Blank or null titles give null, not an empty caption.
 */
fun sourceLabel(copy: UiCopy, title: String?): String? = title?.takeIf { it.isNotBlank() }?.let { copy.format("review.source", "name" to it) }
