/*
 * Turns model-written draft questions (JSON objects) into ExamItem values and audits finalized
 * ExamQuestion lists, using one shared type vocabulary, id rule and answer-key convention. convert
 * walks the drafts by index and appends readable problem strings to the caller's list. It drops
 * only drafts whose type cannot be resolved; other faults still produce a question with fallback
 * values. authoringProblems builds and returns its own list, where empty means pass. stored reads
 * the persisted form and throws if a required field is missing or malformed.
 */
package cn.pririvo.aitutor.core.exam

import cn.pririvo.aitutor.core.tutoring.decodeBlocks
import cn.pririvo.aitutor.skill.api.ContentBlock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

/**
 * 把模型交的**草稿**转成 [ExamItem]，以及对已定稿的 [ExamQuestion] 做出卷质检——
 * 两件事共用一套作者侧约定（type 词表、id、作答键、解答题 rubric）。
 *
 * **只做结构校验，不做数学复核。**
 *
 * - [convert]：草稿转换时记下硬错（type 识别不了、缺 id、points 不是整数），
 *   type 识别不了的题不收。
 * - [authoringProblems]：定稿再查一遍：id 重复、空题干、空答案键、缺 rubric。
 */
object ExamDrafts {

    /**
     * 转草稿。`type` 兼收枚举名（不分大小写）与中文题型名；问题写进 [problems]。
     */
    fun convert(practices: List<JsonObject>, problems: MutableList<String>): List<ExamItem> =
        practices.mapIndexedNotNull { index, item ->
            val label = "第 ${index + 1} 题"
            // The enum name matches in any case because raw is uppercased ("choice" hits CHOICE);
            // the Chinese label must match exactly; a missing or non-primitive type gives null.
            val type = text(item["type"])?.let { raw ->
                val key = raw.uppercase()
                QuestionType.entries.singleOrNull { it.name == key || it.label() == raw }
            } ?: return@mapIndexedNotNull run {
                problems += "$label 的 type「${text(item["type"]).orEmpty()}」不是 CHOICE / FILL / SOLUTION 之一"
                null
            }
            val id = text(item["id"]).orEmpty()
            // A blank id is reported, but the question is still built with it.
            if (id.isBlank()) problems += "$label 缺 id：作答与判分都按 id 对应，没有 id 无法记分"
            // Only primitive content that parses as Int counts: 5 and "5" give 5, while 5.5 or
            // "5.0" give null.
            val points = text(item["points"])?.toIntOrNull()

            if (points == null) problems += "$label 的 points「${text(item["points"]).orEmpty()}」不是整数"

            // A missing points value falls back to 0, so the question adds nothing to paper
            // totals; a missing rubric becomes an empty object, which authoringProblems flags for
            // SOLUTION questions.
            val question = ExamQuestion(
                id = id,
                type = type,
                stem = blocksText(item["stem"]),
                points = points ?: 0,
                options = optionsOf(item["options"]),
                answer = blocksText(item["answer"]).trim(),
                rubric = item["rubric"] as? JsonObject ?: JsonObject(emptyMap()),
            )

            // A non-array knowledgeIds gives an empty list, and non-primitive entries are dropped.
            ExamItem(
                question = question,
                knowledgeIds = (item["knowledgeIds"] as? JsonArray).orEmpty().mapNotNull { text(it) },
            )
        }

    /**
     * 查定稿题的作者侧硬错，每条已带"第 N 题（id）"前缀。空列表即通过。
     * 卷内 id 重复也在这里查。
     */
    fun authoringProblems(questions: List<ExamQuestion>): List<String> {
        val problems = mutableListOf<String>()
        val seenIds = mutableSetOf<String>()
        questions.forEachIndexed { index, question ->
            val label = "第 ${index + 1} 题（${question.id}）"
            // Set.add returns false for an id already seen, so each repeat is reported at its own
            // position; blank ids also collide with each other.
            if (!seenIds.add(question.id)) problems +=
                "$label 的 id 与前面的题目重复：同一次作答会被两道题分别记分，卷内 id 必须唯一"
            if (question.stem.isBlank()) problems += "$label 的题干为空：学生看不到题目，请写出完整题干"

            // The key goes through the same folding used for answer comparison and is then
            // uppercased, so "$b$" or "ｂ" checks as "B".
            val answer = AnswerNormalizer.normalize(question.answer).uppercase()
            when (question.type) {
                QuestionType.CHOICE -> {
                    // letters only feeds the message: three options give "ABC", and no options
                    // fall back to "ABCD".
                    val letters = ('A'..'D').take(question.options.size).joinToString("")
                        .ifEmpty { "ABCD" }
                    when {
                        answer.isEmpty() -> problems +=
                            "$label 是选择题，答案键为空：所有学生一律 0 分，请写选项字母"
                        // A key passes only as one letter inside both A–D and the option count:
                        // with three options "D" fails because 3 >= 3, and with no options every
                        // letter fails.
                        answer.length != 1 || answer[0] !in 'A'..'D' || answer[0] - 'A' >= question.options.size -> problems +=
                            "$label 是选择题，答案键「${question.answer}」不是选项字母（只能是 $letters 之一）：请只写一个字母，不要把选项文本当答案键"
                    }
                }
                QuestionType.FILL -> if (answer.isEmpty()) problems +=
                    "$label 是填空题，答案键为空：所有学生一律 0 分，请写可比对的标准答案"
                // Solution keys are not checked; the rubric check after the when covers this type.
                QuestionType.SOLUTION -> Unit
            }
            if (question.type == QuestionType.SOLUTION && question.rubric.isEmpty()) problems +=
                "$label 是解答题，rubric 为空：解答题由模型按 rubric 分步给分，没有 rubric 就没有给分依据"
        }
        return problems
    }

    /** 已定稿题解码（读存储格式）。 */
    fun stored(raw: JsonObject): ExamQuestion = ExamQuestion(
        id = raw.getValue("id").jsonPrimitive.content,
        type = QuestionType.valueOf(raw.getValue("type").jsonPrimitive.content),
        stem = raw.getValue("stem").jsonPrimitive.content,
        points = raw.getValue("points").jsonPrimitive.int,
        options = (raw["options"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content },
        answer = text(raw["answer"]).orEmpty(),
        rubric = raw["rubric"] as? JsonObject ?: JsonObject(emptyMap()),
    )

    /** 题型的中文名 —— [convert] 识别 type 时用；'when' 穷举所有题型。 */
    private fun QuestionType.label(): String = when (this) {
        // These labels are compared exactly against the draft's raw type, so changing one changes
        // which drafts convert accepts.
        QuestionType.CHOICE -> "选择题"
        QuestionType.FILL -> "填空题"
        QuestionType.SOLUTION -> "解答题"
    }

    /**
     * Gives the content of a JSON primitive, and null for a missing element, JSON null, arrays and
     * objects.
     */
    private fun text(element: JsonElement?): String? = (element as? JsonPrimitive)?.contentOrNull

    /** 选项优先按 JSON 原始值读，不是原始值时按内容块拼成文本。 */
    private fun optionsOf(element: JsonElement?): List<String> =
        (element as? JsonArray).orEmpty().map { text(it) ?: blocksText(it).trim() }

    /**
     * 正文字段（stem/answer）收的是 [ContentBlock] 数组，这里拼成一串字符串。
     * 解码失败按"没有内容"处理。
     */
    private fun blocksText(element: JsonElement?): String = (element
        ?.let { runCatching { decodeBlocks(it) }.getOrNull() }
        .orEmpty()).joinToString("\n") { block ->
        when (block) {
            is ContentBlock.Text -> block.markdown
            is ContentBlock.Math -> if (block.display) "\$\$${block.latex}\$\$" else "\$${block.latex}\$"
            is ContentBlock.Image -> block.caption.ifBlank { block.assetId }
            is ContentBlock.Table -> (listOf(block.headers) + block.rows).joinToString("\n") { it.joinToString(" | ") }
        }
    }
}
