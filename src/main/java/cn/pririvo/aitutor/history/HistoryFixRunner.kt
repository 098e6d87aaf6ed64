package cn.pririvo.aitutor.history

import androidx.compose.runtime.MutableState

import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.history.ConversationSummary
import cn.pririvo.aitutor.skill.packages.SpecialistProfile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runHistoryFix(
    copy: UiCopy,
    onOpen: (String) -> Unit,
    catalog: HistoryNames?,
    summary: ConversationSummary,
    graph: AppGraph,
    workspaceId: String,
    subjectId: String,
    teacherChoices: MutableState<Pair<String, List<SpecialistProfile>>?>,
    notice: MutableState<String?>,
    revision: MutableState<Int>,
) {
    // writeSubjectFix runs off the main thread. Its Result decides both the notice and whether a session
    // opens.
    val written = withContext(Dispatchers.IO) {
        writeSubjectFix(catalog, summary, graph, workspaceId, subjectId, teacherChoices)
    }
    // Success clears any earlier failure notice. Failure shows one and opens no session.
    notice.value = if (written.isSuccess) null else copy["history.fix.failed"]
    written.getOrNull()?.let { sessionId -> onOpen(sessionId) }
    // The list is refreshed whether or not the fix succeeded.
    revision.value += 1
}
