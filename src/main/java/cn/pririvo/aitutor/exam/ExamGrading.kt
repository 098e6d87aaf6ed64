package cn.pririvo.aitutor.exam

import cn.pririvo.aitutor.skill.packages.TeachingBundle
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * exam 模式批改的 system prompt 构造。
 *
 * 从 bundle 的 exam flow 取出各节点的 promptId，排除 exam.prepare，
 * 要求剩下的恰好是 exam.grade 与 exam.explain；按节点顺序取 prompts 中的原文，
 * 用换行拼接后再追加输出协议。
 *
 * promptId 集合不符时抛 IllegalArgumentException；缺少 flow、模板或提示词键时抛 NoSuchElementException。
 */
fun examGraderSystemPrompt(bundle: TeachingBundle): String {
  // getValue throws if there is no "exam" flow; prompt order follows the nodes map iteration
  // order.
  val nodes = bundle.flows.getValue("exam").nodes.values
  val promptIds = nodes.mapNotNull { it.promptId }
    .filter { it != "exam.prepare" }
  // This is a set comparison, so order is not checked and a repeated grade or explain id passes
  // and is joined twice.
  require(promptIds.toSet() == setOf("exam.grade", "exam.explain")) {
    "EXAM_GRADER_PROMPT_MISMATCH: $promptIds"
  }
  val prompts = bundle.templates.getValue("prompts").jsonObject
  // With nodes prepare, grade, explain: "<grade>\n<explain>\n" followed by the protocol.
  return promptIds.joinToString("\n") { prompts.getValue(it).jsonPrimitive.content } +
    "\n" + GRADING_PROTOCOL
}

// 输出格式约束：只输出 JSON 草稿，mode=FEEDBACK，data.questions 为 [{id,points,explanation}]。
private const val GRADING_PROTOCOL =
  "Output only a JSON draft: mode=\"FEEDBACK\"; blocks must contain at least " +
  "one {\"type\":\"text\",\"markdown\":\"one-sentence summary\"}; data must contain " +
  "exactly questions, shaped as {\"questions\":[{\"id\":\"c1\",\"points\":0," +
  "\"explanation\":\"...\"}]}."
