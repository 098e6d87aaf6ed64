package cn.pririvo.aitutor.review

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.review.DueKnowledge
import cn.pririvo.aitutor.ui.ReadOnlyPill

@Composable
private fun ReviewRow(
    copy: UiCopy,
    subjectId: String,
    knowledgeId: String,
    knowledgeName: String,
    data: ReviewData,
) {
    // The row shows the next review date only where the schedule has one.
    val schedule: DueKnowledge? = data.scheduleByName[knowledgeId]
    // With no schedule the outcome passes as null, so unscheduled rows still get a kind, label and
    // icon.
    val kind = reviewRowKind(schedule?.lastOutcome)
    val iconLabel = reviewRowLabel(copy, kind)
    Row(
        modifier = Modifier.fillMaxWidth().testTag(ReviewTags.row(subjectId)),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val tint =
            when (kind) {
                ReviewRowKind.WRONG -> MaterialTheme.colorScheme.tertiaryContainer
                else -> MaterialTheme.colorScheme.secondaryContainer
            }
        // A 32dp tonal mark announcing the row's kind, with a small glyph inside; wrong rows use
        // the tertiary container, all others the secondary one.
        Box(
            modifier =
                Modifier
                    .size(32.dp)
                    .background(tint, RoundedCornerShape(10.dp))
                    .testTag(ReviewTags.icon(knowledgeId))
                    .semantics { contentDescription = iconLabel },
            contentAlignment = Alignment.Center,
        ) {
            // The Box already carries the label in its semantics, so the glyph stays silent and
            // screen readers announce the kind only once.
            Icon(
                imageVector = reviewRowIcon(kind),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        }
        // Weight 1f gives the text column all leftover width, so the pill stays at the row's end
        // and long names shrink first.
        Column(Modifier.weight(1f)) {
            Text(
                knowledgeName,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.testTag(ReviewTags.name(knowledgeId)),
            )
            // The source line is plain text: the task title, or nothing at all.
            val origin = data.origins[knowledgeId]
            // The title lookup runs only when an origin exists; a missing origin or a missing
            // title both reach sourceLabel as null.
            val line = sourceLabel(copy, origin?.let { data.taskTitles[it] })
            if (line != null) {
                // One line with an ellipsis keeps the row height fixed however long the task title
                // is.
                Text(
                    line,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.testTag(ReviewTags.source(knowledgeId)),
                )
            }
        }
        // The pill is omitted when there is no schedule, and whenever nextReviewLabel yields null.
        val next = nextReviewLabel(copy, schedule?.nextReviewAt, data.today)
        if (next != null) {
            ReadOnlyPill(next, modifier = Modifier.testTag(ReviewTags.next(knowledgeId)))
        }
    }
}

// The due card: a surface holding the due content and the generate action.
@Composable
private fun DueCard(copy: UiCopy, data: ReviewData, busy: Boolean, onGenerate: () -> Unit) {
    Surface(
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth().testTag("review-due-card"),
    ) {
        dueCardContent(copy, data, busy, onGenerate)
    }
}
