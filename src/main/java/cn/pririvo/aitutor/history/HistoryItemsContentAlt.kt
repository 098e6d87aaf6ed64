/*
 * Builds item content for a lazy history list exactly as HistoryItemsContent does, except each
 * HistoryRow is drawn with renaming disabled.
 */
package cn.pririvo.aitutor.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.history.ConversationSummary

import java.time.OffsetDateTime

/**
 * The same preconditions hold: index within items and now non-null through !!; names are read as
 * state, so later name changes recompose the rows.
 */
internal fun HistoryItemsContentAlt(
    items: List<ConversationSummary>,
    copy: UiCopy,
    label: (String) -> String,
    now: OffsetDateTime?,
    names: MutableState<HistoryNames>,
    onOpen: (String) -> Unit,
    fix: (ConversationSummary, HistoryNames) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val summary = items[index]
    HistoryRow(
        copy = copy,
        summary = summary,
        subjectName = label(summary.subjectId),
        renameable = false,
        now = now!!,
        names = names.value,
        onOpen = onOpen,
        fix = fix
    )
}
