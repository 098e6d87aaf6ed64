/*
 * Checks the draft's "guidanceDecision" object against the guidance policy and this task's stored
 * records, then folds the outcome into the turn facts. validate ties the action to the draft mode,
 * limits the main-question count and budget, and checks each evidence quote against student text
 * that learnerText pulls from a record, rejecting filler through nonEvidence. Every failed check
 * throws, so callers get either updated facts or an exception.
 */
package cn.pririvo.aitutor.core.tutoring

import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.skill.api.ContentBlock
import cn.pririvo.aitutor.skill.api.Mode
import cn.pririvo.aitutor.skill.api.TeachingDraft
import cn.pririvo.aitutor.skill.api.TurnFacts
import cn.pririvo.aitutor.skill.packages.GuidancePolicy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object GuidanceDecision {
    /**
     * Matches text holding at least two option markers, each a letter A–H followed by a half- or
     * full-width period, colon or enumeration comma, e.g. "A. 3 B. 4"; such a quote is treated as
     * a copied option list.
     */
    private val optionList = Regex("""(?s).*?[A-H][.．、:：].*?[A-H][.．、:：].*""")
    fun validate(draft: TeachingDraft, policy: GuidancePolicy, taskId: String, records: List<RecordEnvelope>, base: TurnFacts): TurnFacts {
        val obj = draft.data.getValue("guidanceDecision").jsonObject
        // The key set must match exactly, so a missing or extra key is rejected.
        require(obj.keys == setOf("difficulty", "action", "budget", "stopReason", "mainQuestionCount", "evidence"))
        val difficulty = obj.getValue("difficulty").jsonPrimitive.content
        val budget = obj.getValue("budget").jsonPrimitive.int
        // The budget ceiling comes from the policy entry for this difficulty; an unknown
        // difficulty throws from getValue.
        require(budget in 0..policy.budgets.getValue(difficulty).maximum)
        val action = obj.getValue("action").jsonPrimitive.content
        // Each action is only valid with certain draft modes, and any other action string fails.
        require(when (action) {
            "HINT" -> draft.mode in setOf(Mode.HINT, Mode.FEEDBACK); "EXPLAIN" -> draft.mode == Mode.SOLUTION
            "ASK" -> draft.mode == Mode.ASK_THOUGHT; "RESPOND" -> draft.mode == Mode.HINT; else -> false })
        val count = obj.getValue("mainQuestionCount").jsonPrimitive.int
        // EXPLAIN and RESPOND carry no main question, while HINT and ASK carry exactly one.
        require(count in 0..1 && if (action in setOf("EXPLAIN", "RESPOND")) count == 0 else count == 1)
        // A new question needs room left in the budget: with budget 3 and 3 questions already
        // asked, this fails.
        if (count > 0) require(base.guidanceQuestions < budget)
        val evidence = obj.getValue("evidence").jsonArray
        require(evidence.size <= 32)
        val kinds = evidence.map {
            val item = it.jsonObject
            require(item.keys == setOf("inputRef", "quote", "kind"))
            val ref = Json.decodeFromJsonElement(RecordRef.serializer(), item.getValue("inputRef"))
            // The ref must match exactly one record of this task, so zero or duplicate matches
            // throw.
            val record = requireNotNull(records.singleOrNull { it.ref == ref && it.taskId == taskId })
            val text = learnerText(record)
            val quote = item.getValue("quote").jsonPrimitive.content
            require(quote.isNotBlank() && quote in text && !nonEvidence(quote))
            val kind = item.getValue("kind").jsonPrimitive.content
            require(kind in setOf("FINAL_ANSWER", "PARTIAL_ATTEMPT", "BLOCKED"))
            if (kind == "FINAL_ANSWER") {
                require(!optionList.matches(quote.trim()))
                // Outside the bare-letter case, a quote of 1 to 8 letters such as "AC" counts only
                // after an answer cue like 答案 or 选 in the same sentence.
                val option = Regex("^[A-Ha-h\\s,，、]+[。.!！]?$")
                // A bare option letter only counts when a confirmed question or another substantive student message backs it up
                if (option.matches(text.trim())) require(records.any { it.ref.kind == "question" && it.payload["confirmed"] == JsonPrimitive(true) || it.ref != record.ref && it.ref.kind == "message" && it.payload["role"] == JsonPrimitive("student") && (runCatching { learnerText(it) }.getOrDefault("")).let { other -> !nonEvidence(other) && !option.matches(other.trim()) } })
                else require(!Regex("^[A-Ha-h]{1,8}$").matches(quote.trim()) || Regex("(?:答案|选|认为|觉得|答)[^。\\n]*" + Regex.escape(quote)).containsMatchIn(text))
            }
            kind
        }
        val hasFinal = "FINAL_ANSWER" in kinds
        // A final answer forces EXPLAIN with zero budget and no question.
        require(!hasFinal || action == "EXPLAIN" && budget == 0 && count == 0)
        val gateReason = obj.getValue("stopReason").jsonPrimitive.content
        // Without a final answer, EXPLAIN needs blocked or partial-attempt evidence and a stop
        // reason from the policy's early-stop list.
        if (action == "EXPLAIN") require(hasFinal || kinds.any { it in setOf("BLOCKED", "PARTIAL_ATTEMPT") } && gateReason in policy.earlyStopReasons)
        if (action == "EXPLAIN") require(count == 0)
        return base.copy(
            hasAttempt = base.hasAttempt || kinds.any { it in setOf("FINAL_ANSWER", "PARTIAL_ATTEMPT") },
            solutionAuthorized = action == "EXPLAIN", finalAnswer = hasFinal)
    }
    /**
     * Accepts only student messages or confirmed submissions. Text comes from the first field
     * present: body, then blocks (markdown and LaTeX joined by newlines, other blocks empty), then
     * step texts. If none is present, the result is "".
     */
    fun learnerText(record: RecordEnvelope): String {
        require(record.ref.kind == "message" && record.payload["role"] == JsonPrimitive("student") || record.ref.kind == "submission" && record.payload["confirmed"] == JsonPrimitive(true))
        return record.payload["body"]?.jsonPrimitive?.contentOrNull ?: record.payload["blocks"]?.let { decodeBlocks(it).joinToString("\n") { block -> when (block) { is ContentBlock.Text -> block.markdown; is ContentBlock.Math -> block.latex; else -> "" } } } ?: record.payload["steps"]?.jsonArray?.joinToString("\n") { it.jsonObject.getValue("text").jsonPrimitive.content } ?: ""
    }
    /**
     * True for blank text or text built only from the listed filler tokens; e.g. "请直接给答案吧" splits
     * into 请, 直接, 给答案 and 吧.
     */
    fun nonEvidence(text: String) = text.trim().let { trimmed ->
        trimmed.isBlank() || trimmed.matches(Regex("^(?:请|快点|麻烦|赶时间|我赶时间|，|,|。|！|!|直接|给我|告诉我|不要提问|不用问|别问|给答案|给出答案|答案|要答案|等一下|稍等|继续|好的|好|嗯|谢谢|收到|开始|下一题|讲解|解析|解答|完整|的|吧|就行|了|看答案|我要|我想|现在|只要)+$"))
    }
}
