package cn.pririvo.aitutor.review

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.exam.ExamScope
import cn.pririvo.aitutor.core.exam.ExamService

// Exam setup: subject filter chips, scope rows, question count chips and the generate button.
@Composable
private fun ExamTab(
    copy: UiCopy,
    subjects: Map<String, String>,
    subject: String?,
    scope: ExamScope,
    count: Int,
    allCount: Int,
    unmasteredCount: Int,
    busy: Boolean,
    onSubject: (String) -> Unit,
    onScope: (ExamScope) -> Unit,
    onCount: (Int) -> Unit,
    onGenerate: () -> Unit,
) {
    val semantics = MaterialTheme.colorScheme
    val scroll = rememberScrollState()
    // A null subject matches no key, so no chip is selected. The tags use the raw key, not the
    // label.
    Row(Modifier.fillMaxWidth().horizontalScroll(scroll).testTag("exam-subject-filter"), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        subjects.entries.forEach { (raw, label) ->
            FilterChip(selected = subject == raw, onClick = { onSubject(raw) }, label = { Text(label) }, modifier = Modifier.testTag("exam-subject-$raw"))
        }
    }
    listOf(
        Triple(ExamScope.ALL_KNOWLEDGE, "exam-scope-all", "exam-scope-radio-all") to allCount,
        Triple(ExamScope.UNMASTERED_ONLY, "exam-scope-unmastered", "exam-scope-radio-unmastered") to unmasteredCount,
    ).forEach { (identity, eligible) ->
        val (itemScope, rowTag, radioTag) = identity
        val selected = scope == itemScope
        val scopeLabel = copy.get(if (itemScope == ExamScope.ALL_KNOWLEDGE) "exam.scope.all" else "exam.scope.unmastered")
        // Gives an empty name when no subject is chosen or the key is missing from subjects.
        val subjectName = subject?.let(subjects::get).orEmpty()
        val status = scopeRowLabel(copy, subjectName, eligible)
        Row(
            Modifier.fillMaxWidth().background(scopeRowColor(semantics, selected), MaterialTheme.shapes.medium)
                .selectable(selected = selected, role = Role.RadioButton, onClick = { onScope(itemScope) })
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .testTag(rowTag),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both the row's selectable and the radio call onScope, so a tap on either selects the
            // scope. The content description gives the radio its label, because the visible text
            // sits in a sibling Column.
            RadioButton(
                selected = selected,
                onClick = { onScope(itemScope) },
                modifier = Modifier.testTag(radioTag).semantics { contentDescription = scopeLabel },
            )
            Column(Modifier.weight(1f)) {
                Text(scopeLabel, style = MaterialTheme.typography.bodyLarge)
                // scopeRowLabel may return an empty status, and then no second line is shown.
                if (status.isNotEmpty()) {
                    Text(status, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
    // This row gets its own scroll state, so it scrolls separately from the subject row.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // sorted() keeps the chips in ascending order whatever order QUESTION_COUNTS uses.
        ExamService.QUESTION_COUNTS.sorted().forEach { value ->
            FilterChip(
                selected = count == value,
                onClick = { onCount(value) },
                label = { examTabCountLabel(copy, value) },
                modifier = Modifier.testTag("exam-count-$value"),
            )
        }
    }
    Column(Modifier.fillMaxWidth()) {
        Button(
            onClick = onGenerate,
            enabled = canGenerateExam(subject, allCount > 0, busy),
            modifier = Modifier.fillMaxWidth().testTag("exam-generate-button"),
        ) { Text(if (busy) copy.get("exam.generating") else copy.get("exam.generate")) }
    }
}

/**
 * Every side other than FRONT maps to FRONT.
 */
private val FlashcardSide.next: FlashcardSide
    get() = if (this == FlashcardSide.FRONT) FlashcardSide.BACK else FlashcardSide.FRONT
