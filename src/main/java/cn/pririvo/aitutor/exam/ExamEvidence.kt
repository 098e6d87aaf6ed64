/*
 * Turns a submitted exam into knowledge data. One function gathers the knowledge ids behind wrong
 * answers; the other emits one knowledge-evidence record per question and knowledge id, each
 * carrying an outcome. Both clean knowledge ids the same way: trim, drop blanks, then dedupe.
 * Evidence ids hash the exam id, revision, question id and knowledge id, so re-running on the same
 * exam revision yields the same ids.
 */
package cn.pririvo.aitutor.exam

import cn.pririvo.aitutor.core.exam.ExamPaper
import cn.pririvo.aitutor.core.exam.QuestionType
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

/**
 * 取本卷内答错的题（去重），映射到各自去空白、去重后的知识点集合，并汇总所有涉及的知识点。
 */
fun wrongKnowledgeOf(
  paper: ExamPaper,
  result: ExamResult,
  knowledge: Map<String, List<String>>,
): ExamWrongKnowledge {
  // Wrong ids that are not questions on this paper are dropped by the filter below.
  val questionIds = paper.questions.mapTo(LinkedHashSet()) { it.id }
  val byQuestion = result.wrongQuestionIds.filter { it in questionIds }.distinct()
    .associateWith { qId ->
      (knowledge[qId].orEmpty()).map { it.trim() }.filter { it.isNotEmpty() }.distinct().toSet()
    }
  // A wrong question with no knowledge entries maps to an empty set and adds nothing to the union.
  return ExamWrongKnowledge(byQuestion, byQuestion.values.flatten().toSet())
}

/**
 * 按 knowledge[qId] 为每道题的每个 knowledgeId 生成一条 evidence。
 * 答错 → ERROR；否则之前已有结果 → SUPPORT_UNKNOWN，首考 → INITIAL_INDEPENDENT。
 */
fun evidenceFor(
  workspaceId: String,
  paper: ExamPaper,
  knowledge: Map<String, List<String>>,
  result: ExamResult,
  examRef: RecordRef,
  priorResultExists: Boolean,
  at: String,
): List<RecordEnvelope> {
  val wrongIds = result.wrongQuestionIds.toSet()
  val out = mutableListOf<RecordEnvelope>()
  for (q in paper.questions) {
    // 开放题未批前没有 outcome；批后必为 ERROR 或 INITIAL/SUPPORT。
    // 不静默把它记成"当前未证伪"的知识证据。
    if (
      !result.graded &&
      q.type == QuestionType.SOLUTION &&
      !result.answers[q.id].isNullOrBlank()
    ) {
      // A skipped question produces no record, not even ERROR; blank or missing answers are not
      // skipped.
      continue
    }
    // Wrong wins over prior: a wrong question with priorResultExists=true is still ERROR.
    val outcome = when {
      q.id in wrongIds -> "ERROR"
      priorResultExists -> "SUPPORT_UNKNOWN"
      else -> "INITIAL_INDEPENDENT"
    }
    // A question with no knowledge entries yields no records.
    for (kid in (knowledge[q.id].orEmpty()).map { it.trim() }.filter { it.isNotEmpty() }.distinct()) {
      out += RecordEnvelope(
        ref = RecordRef("knowledge-evidence", evidenceId(examRef, q.id, kid), 1),
        workspaceId = workspaceId, taskId = examRef.id, createdAt = at,
        payload = buildJsonObject {
          put("knowledgeId", kid)
          put("outcome", outcome)
          put("examRef", Json.encodeToJsonElement(examRef))
          put("questionId", q.id)
          put("submittedAt", at)
        },
      )
    }
  }
  return out
}

// 同一场（examRef id+revision）+同题+同知识点 → 同 id；换场不串。
private fun evidenceId(examRef: RecordRef, qId: String, kid: String): String {
  val digest = MessageDigest.getInstance("SHA-256")
    .digest("${examRef.id}:${examRef.revision}:$qId:$kid".toByteArray())
  // Each byte becomes two lowercase hex digits, giving a 64-character suffix.
  return "exam-evidence-" + digest.joinToString("") { "%02x".format(it) }
}
