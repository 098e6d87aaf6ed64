package cn.pririvo.aitutor.review

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.UiCopy

/**
 * This emits the chip row, the due card and the groups as siblings with no container of its own,
 * so the caller's layout stacks them.
 */
@Composable
private fun KnowledgeTab(
    copy: UiCopy,
    data: ReviewData,
    filter: String?,
    onFilter: (String?) -> Unit,
    busy: Boolean,
    onGenerate: () -> Unit,
) {
    // Subject chips: the "all" chip keeps the cross-subject view; selecting a subject narrows every
    // group below. Each subject chip carries its due count.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).testTag("review-subject-filter"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Only a null filter selects this chip.
        FilterChip(
            modifier = Modifier.testTag("review-subject-all"),
            selected = filter == null,
            onClick = { onFilter(null) },
            label = { Text(copy.get("common.all")) },
        )
        for ((subject, name) in data.subjects) {
            val due = data.dueCount(subject)
            // Each chip keeps a stable test tag per subject.
            FilterChip(
                modifier = Modifier.testTag(ReviewTags.subject(subject)),
                selected = filter == subject,
                onClick = { onFilter(subject) },
                label = { Text(copy.format("review.subject.withDue", "name" to name, "n" to due.toString())) },
            )
        }
    }

    // The due card receives no filter argument.
    DueCard(copy, data, busy, onGenerate)

    // One group per subject that passes the filter and has a non-empty review range.
    for ((subject, name) in data.subjects) {
        // A null filter passes every subject, and a filter that matches no subject hides every
        // group.
        if (filter != null && filter != subject) continue
        val range = data.reviewRange(subject)
        // A subject with an empty range still gets its chip above but no group here.
        if (range.isEmpty()) continue
        val due = data.dueCount(subject)
        // The group title names the subject and marks how much is due now; it also carries the group's test tag.
        Text(
            reviewGroupLabel(copy, name, due, range.size),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.testTag(ReviewTags.group(subject)),
        )
        // Rows follow the order of the range.
        for ((generationId, title) in range) ReviewRow(copy, subject, generationId, title, data)
    }
}
