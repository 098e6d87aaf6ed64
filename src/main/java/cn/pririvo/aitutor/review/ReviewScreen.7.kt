package cn.pririvo.aitutor.review

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.exam.ExamService
import cn.pririvo.aitutor.core.history.ConversationList
import cn.pririvo.aitutor.core.profile.GradeAdvance
import cn.pririvo.aitutor.core.review.DueReview
import cn.pririvo.aitutor.core.review.ReviewService
import cn.pririvo.aitutor.exam.examTaskIds
import cn.pririvo.aitutor.skill.api.Stage
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

private fun invokeWithCount(function: (Int) -> Unit, i: Int) {
    function(i)
}

@Composable
private fun examCountLabel(copy: UiCopy, i: Int) { Text(copy.format("exam.count", "n" to "$i")) }


/**
 * Returns the second dot-separated segment, so "x.math.y" gives "math"; an id without a dot gives
 * null and is left out of every per-subject grouping.
 */
internal fun subjectOf(knowledgeId: String): String? = knowledgeId.split('.').getOrNull(1)

/**
 * Record, catalog and schedule reads all run on the IO dispatcher.
 */
private suspend fun loadReviewData(graph: AppGraph, workspaceId: String, reviews: ReviewService): ReviewData =
  withContext(Dispatchers.IO) {
    val questionOptions = reviews.options()
    val records = graph.records.records(workspaceId, false).toList()
    // Keep only the newest revision of each record
    val latest = records.groupBy { it.ref.kind to it.ref.id }.values.map { it.maxBy { r -> r.ref.revision } }
    // An absent or duplicated profile record falls back to an empty object.
    val profile = latest.singleOrNull { it.ref.kind == "profile" }?.payload ?: JsonObject(emptyMap())
    val knowledgeNames = questionOptions.knowledgeNames
    // An unknown or absent stage becomes null instead of throwing, which leaves subject names
    // empty and grade null.
    val profileStage = (profile["stage"] as? JsonPrimitive)?.contentOrNull
      ?.let { runCatching { Stage.valueOf(it) }.getOrNull() }
    // A failing catalog lookup yields no names, so every subject falls back to its raw id.
    val subjectNames = profileStage?.let { stage -> runCatching { graph.learningCatalog(stage).subjects.names }.getOrNull() }.orEmpty()
    val questionSubjects = knowledgeNames.keys.mapNotNull(::subjectOf).toSet()
    val zone = ZoneId.systemDefault().id
    val examTasks = examTaskIds(records)
    val all = DueReview.schedule(workspaceId, graph.records, zone, OffsetDateTime.now())
    val origins = DueReview.origins(workspaceId, graph.records, zone)
    val conversationTitles = ConversationList(graph.records).all(workspaceId).associate { it.taskId to it.title }
    // Grade is kept only when the stage parsed and the grade is a positive integer.
    val grade = profileStage?.let {
      (profile["grade"] as? JsonPrimitive)?.intOrNull?.takeIf { g -> g > 0 }?.let { g -> GradeAdvance(it, g) }
    }
    // Catalog subjects come first in catalog order, but only those with questions; question
    // subjects missing from the catalog follow and are shown under their raw id.
    val visibleSubjects = subjectNames.keys.filter { it in questionSubjects } + questionSubjects.filter { it !in subjectNames }
    ReviewData(
      subjectNames = visibleSubjects.associateWith { subjectNames[it] ?: it },
      knowledgeNames = knowledgeNames,
      practiceItems = DueReview.due(workspaceId, graph.records, zone, OffsetDateTime.now()).filter { knowledgeNames.containsKey(it.knowledgeId) },
      historicalExams = latest.filter { it.ref.kind == "review-scope" && it.taskId != null && it.taskId !in examTasks },
      knowledgeBySubject = knowledgeNames.keys.filter { subjectOf(it) != null }.groupBy { subjectOf(it) ?: "" }.mapValues { (_, ids) -> ids.toSet() },
      questionsPerSet = reviews.questionsPerSet(),
      scheduled = all.filter { it.knowledgeId in knowledgeNames }.associateBy { it.knowledgeId },
      knowledgeOrigins = origins.filterKeys { it in knowledgeNames },
      originTitles = conversationTitles,
      today = LocalDate.now(),
      unmasteredBySubject = knowledgeNames.keys.filter { subjectOf(it) != null }.groupBy { subjectOf(it) ?: "" }
        .mapValues { (subject, knowledgeIds) -> ExamService(graph.records, reviews).unmasteredCount(workspaceId, knowledgeIds.toSet(), subject) },
      grade = grade
    )
  }

internal fun setReviewTab(state: MutableState<String>, s: String) { state.value = s }

private fun setReviewSubject(state: MutableState<String>, s: String) { state.value = s }

private fun setReviewKnowledge(state: MutableState<String>, s: String) { state.value = s }

private fun setReviewScope(state: MutableState<String>, s: String) { state.value = s }

private fun setReviewFilter(state: MutableState<String>, s: String) { state.value = s }

internal fun setReviewQuery(state: MutableState<String>, s: String) { state.value = s }

private fun setReviewData(state: MutableState<ReviewData>, data: ReviewData) { state.value = data }
