package cn.pririvo.aitutor.review

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.ui.ReadOnlyPill

// Body of the due card: the due count, the breakdown line,
// the generate button and the tag pills.
@Composable
internal fun DueCardBody(
  copy: UiCopy,
  data: ReviewData,
  isGenerating: Boolean,
  onReviewAll: () -> Unit,
) {
  Column(
      modifier = Modifier.padding(15.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
      // Shows the raw size of data.due, so an empty list displays 0.
      Text(
          text = "${data.due.size}",
          style = MaterialTheme.typography.displaySmall,
          color = MaterialTheme.colorScheme.primary,
          modifier = Modifier.testTag("review-due-count"),
      )
      Text(
          text = copy["review.due.count"],
          style = MaterialTheme.typography.bodyMedium,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
    val breakdown = dueBreakdown(copy, data.dueBreakdown)
    // An empty breakdown string hides the whole line rather than leaving a blank row.
    if (breakdown.isNotEmpty()) {
      Text(
          text = breakdown,
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
    // Disabled while a generation runs, so a second tap cannot start another one, and also when
    // reviewRange(null) is empty. The count shown above reads data.due instead, so its value does
    // not decide whether the button is enabled.
    Button(
        onClick = onReviewAll,
        enabled = !isGenerating && !data.reviewRange(null).isEmpty(),
        modifier = Modifier.testTag("review-due-button"),
    ) {
      // The label follows isGenerating, matching the button's disabled state.
      Text(copy[if (isGenerating) "review.generating" else "review.generate"])
    }
    // Per-set count followed by read-only tag pills.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
          text = copy.format("review.tags.perSet", "n" to "${data.perSet}"),
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          modifier = Modifier.testTag("review-tag-perset"),
      )
      ReadOnlyPill(copy["review.tags.answersApart"], Modifier.testTag("review-tag-answers"))
      ReadOnlyPill(copy["review.tags.duration"], Modifier.testTag("review-tag-duration"))
    }
  }
}
