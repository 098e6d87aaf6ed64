/*
 * Turns page photos into recognition drafts and then into confirmed question or submission
 * records, with every check done with require so that bad input surfaces as
 * IllegalArgumentException. recognize checks the pages, asks the reader for raw JSON, and decodes
 * it in one of two shapes: a "questions" list, or the older shape with a single question text and
 * steps. It stores the draft as an unconfirmed revision-1 record, or stores a rejected raw record
 * if decoding fails. Later, confirm or confirmSelected reloads that record and checks that it
 * matches the caller's draft and is still unconfirmed. They then apply the user's corrections and
 * write the confirmed records through appendGenerated.
 */
package cn.pririvo.aitutor.core.recognition

import cn.pririvo.aitutor.core.queue.QuestionQueueStore
import cn.pririvo.aitutor.core.records.AssetStore
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.skill.api.SkillRef
import cn.pririvo.aitutor.skill.flows.ContractJson
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * All state lives in the repository and asset store. The service itself keeps nothing between
 * calls, so confirmation always works from the stored draft record.
 */
class RecognitionService(
    private val repository: StudyRepository,
    private val assets: AssetStore,
    private val reader: RecognitionReader
) {
    /**
     * Returns the decoded draft after persisting it. Validation failures after the reader call are
     * persisted as a "recognition-raw" record before the exception is rethrown.
     */
    suspend fun recognize(
        workspaceId: String,
        pages: List<PhotoPage>,
        purpose: CapturePurpose,
        taskId: String? = null,
        skillRef: SkillRef? = null
    ): RecognitionDraft {
        // The page count must be 1 to 8, so an empty list is rejected before any reader call.
        require(pages.size in 1..8) { "每次最多 8 页，请分批导入" }
        // The orders must be exactly 0..n-1 with no gaps or duplicates. For three pages, orders
        // [2,0,1] pass, while [0,0,2] or [1,2,3] fail.
        require(pages.map { it.order }.sorted() == pages.indices.toList()) { "页序无效" }
        val sorted = pages.sortedBy { it.order }
        sorted.forEach { page ->
            listOf(page.original, page.selected).forEach { asset ->
                require(asset.workspaceId == workspaceId)
                // Each asset is read fully in 8 KiB chunks only to count its bytes. The check
                // fails as soon as the running total passes 25 MiB, without reading the rest.
                assets.open(workspaceId, asset.id).use { input ->
                    val buffer = ByteArray(8 * 1024)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        require(total <= 25L * 1024 * 1024) { "单张超过 25 MiB，请压缩或分批拍摄" }
                    }
                }
            }
        }
        // A linked task id is accepted only if the linker finds a question for it in this
        // workspace.
        if (taskId != null) require(SubmissionLinker(repository).hasQuestion(workspaceId, taskId)) { "请关联有效原题" }
        // Only a PinnedRecognitionReader is pinned. A caller's skillRef must then agree with the
        // pinned one, unless either of them is null.
        val pinned = (reader as? PinnedRecognitionReader)?.pin()
        require(skillRef == null || pinned?.skillRef == null || skillRef == pinned.skillRef) { "Failed requirement." }
        // When a pin exists, the pinned read is used and the plain read is skipped. Otherwise the
        // plain read runs.
        val rawData = pinned?.let { (reader as PinnedRecognitionReader).readPinned(workspaceId, sorted, purpose, taskId, it) } ?: reader.read(workspaceId, sorted, purpose, taskId)
        // The record kind is "submission" for ANSWER captures and "question" for every other
        // purpose. The id is random and the revision always starts at 1.
        val ref = RecordRef(if (purpose == CapturePurpose.ANSWER) "submission" else "question", UUID.randomUUID().toString(), 1)
        val draft = try {
            // Only a payload whose sole key is "questions" takes the multi-question path, and only
            // for QUESTION captures. Any other key set goes to decodeLegacy, which demands its own
            // exact key set.
            if (rawData.keys == setOf("questions")) {
                require(purpose == CapturePurpose.QUESTION)
                RecognitionDraft(
                    questions = decodeQuestions(rawData.getValue("questions"), sorted.size),
                    questionText = "",
                    steps = emptyList(),
                    conditions = JsonObject(emptyMap()),
                    pages = sorted,
                    linkedTaskId = taskId,
                    workspaceId = workspaceId,
                    purpose = purpose,
                    ref = ref,
                    missingQuestion = false,
                    questionRegions = emptyList(),
                    skillRef = skillRef ?: pinned?.skillRef
                )
            } else {
                decodeLegacy(rawData, sorted, taskId, workspaceId, purpose, ref, skillRef ?: pinned?.skillRef)
            }
        } catch (e: IllegalArgumentException) {
            // 校验失败时先保存原始识别结果，再抛出
            val rejected = buildJsonObject {
                put("rawData", rawData)
                put("validationStatus", "REJECTED")
                put("confirmed", false)
                put("pages", Json.encodeToJsonElement(sorted))
                put("skillRef", Json.encodeToJsonElement(skillRef ?: pinned?.skillRef))
            }
            // The rejected record reuses the draft's id and revision under the "recognition-raw"
            // kind. Its idempotency key differs from the success key, so a rejection and a success
            // never share one.
            repository.appendBatch(workspaceId, listOf(RecordEnvelope(RecordRef("recognition-raw", ref.id, ref.revision), workspaceId, taskId ?: ref.id, OffsetDateTime.now().toString(), rejected)), "recognize-rejected-${ref.id}")
            throw e
        }
        // The stored payload adds "confirmed" and "rawData" beside the draft fields. load filters
        // these out again, and confirm relies on "confirmed" being false.
        val payload = Json.encodeToJsonElement(draft).jsonObject + mapOf(
            "confirmed" to JsonPrimitive(false), "rawData" to rawData
        )
        repository.appendBatch(workspaceId, listOf(RecordEnvelope(draft.ref, workspaceId, taskId ?: draft.ref.id, OffsetDateTime.now().toString(), JsonObject(payload))), "recognize-${draft.ref.id}")
        return draft
    }

    /**
     * Decodes the single-question shape. The key set must match exactly, so both extra and missing
     * keys fail.
     */
    private fun decodeLegacy(
        raw: JsonObject,
        pages: List<PhotoPage>,
        taskId: String?,
        workspaceId: String,
        purpose: CapturePurpose,
        ref: RecordRef,
        skillRef: SkillRef?
    ): RecognitionDraft {
        require(raw.keys == setOf("questionText", "steps", "conditions", "missingQuestion", "questionRegions")) { "识别结构不完整，请重试" }
        require(raw.getValue("questionText").jsonPrimitive.isString && raw.getValue("questionText").jsonPrimitive.content.length <= 20_000)
        // This rejects a quoted value such as "true" before .boolean parses it. Any other
        // non-boolean primitive then fails in .boolean itself.
        require(!raw.getValue("missingQuestion").jsonPrimitive.isString)
        val steps = spans(raw.getValue("steps"), pages.size)
        val regions = spans(raw.getValue("questionRegions"), pages.size)
        // Step ids and region ids must be unique across both lists together, because confirm looks
        // edits up by span id in the combined list.
        require((steps + regions).map { it.id }.distinct().size == steps.size + regions.size)
        return RecognitionDraft(
            questionText = raw.getValue("questionText").jsonPrimitive.content,
            steps = steps,
            conditions = raw.getValue("conditions").jsonObject,
            pages = pages,
            linkedTaskId = taskId,
            workspaceId = workspaceId,
            purpose = purpose,
            ref = ref,
            missingQuestion = raw.getValue("missingQuestion").jsonPrimitive.boolean,
            questionRegions = regions,
            skillRef = skillRef
        )
    }

    /**
     * Checks the raw JSON types first, then decodes, then enforces sizes and the rules linking
     * completeness, reasons and spans. It returns the decoded list unchanged.
     */
    private fun decodeQuestions(element: JsonElement, pageCount: Int): List<RecognizedQuestion> {
        // 解码前先检查原始 JSON 的字段类型
        element.jsonArray.forEach { item ->
            val question = item.jsonObject
            // The id, text and completeness fields must be JSON strings, so a number or boolean in
            // their place is rejected before decoding.
            listOf("id", "text", "completeness").forEach { key ->
                val value = question[key] as? JsonPrimitive
                require(value != null && value.isString)
            }
            val reason = question["reason"]
            require(reason == null || reason == JsonNull || (reason is JsonPrimitive && reason.isString))
            question["options"]?.jsonArray?.forEach { option ->
                require(option is JsonPrimitive && option.isString)
            }
            spans(requireNotNull(question["regions"]), pageCount)
            question["uncertainSpans"]?.let { spans(it, pageCount) }
        }
        val questions = Json.decodeFromJsonElement<List<RecognizedQuestion>>(element)
        require(questions.size in 1..100 && questions.map { it.id }.distinct().size == questions.size)
        questions.forEach { question ->
            require(question.id.isNotBlank() && question.id.length <= 200 && !question.id.startsWith("\$"))
            require(
                question.text.length <= 20_000 &&
                    question.options.size <= 100 &&
                    question.options.all { it.isNotBlank() && it.length <= 20_000 }
            )
            require(question.conditions.toString().length <= 20_000)
            require(question.regions.isNotEmpty())
            spans(Json.encodeToJsonElement(question.regions), pageCount)
            spans(Json.encodeToJsonElement(question.uncertainSpans), pageCount)
            // Any completeness other than COMPLETE needs a reason. A non-blank text is required
            // unless the question is INCOMPLETE.
            if (question.completeness != QuestionCompleteness.COMPLETE) require(!question.reason.isNullOrBlank())
            require(question.completeness == QuestionCompleteness.INCOMPLETE || question.text.isNotBlank())
            val regionsById = question.regions.associateBy { it.id }
            // Every uncertain span must be flagged uncertain. If it shares an id with a region, it
            // must equal that region exactly, which lets confirmedQuestion merge the two lists by
            // id.
            require(question.uncertainSpans.all { span ->
                span.uncertain && (regionsById[span.id] == null || regionsById[span.id] == span)
            })
            // Since every uncertain span is flagged uncertain, a COMPLETE question can only pass
            // with an empty uncertainSpans list and no uncertain regions.
            if (question.completeness == QuestionCompleteness.COMPLETE) {
                require((question.regions + question.uncertainSpans).none { it.uncertain })
            }
        }
        return questions
    }

    /**
     * Validates a span array against a page count, first on the raw JSON types and then on the
     * decoded values, and returns the decoded spans.
     */
    private fun spans(element: JsonElement, count: Int): List<RecognizedSpan> {
        // 解码前先检查原始 JSON 的字段类型
        element.jsonArray.forEach { item ->
            val span = item.jsonObject
            val id = span["id"] as? JsonPrimitive
            require(id != null && id.isString)
            val text = span["text"] as? JsonPrimitive
            require(text != null && text.isString)
            val uncertain = span["uncertain"] as? JsonPrimitive
            // uncertain must be an unquoted boolean, and page, if present, an unquoted integer.
            // This stops quoted values like "1" or "true" from reaching the decoder.
            require(uncertain != null && !uncertain.isString && uncertain.booleanOrNull != null)
            val page = span["page"]
            require(page == null || (page is JsonPrimitive && !page.isString && page.intOrNull != null))
            val reason = span["reason"]
            require(reason == null || reason == JsonNull || (reason is JsonPrimitive && reason.isString))
            requireNotNull(span["region"]).jsonArray.forEach { value ->
                require(value is JsonPrimitive && !value.isString && value.floatOrNull != null)
            }
        }
        val spans = Json.decodeFromJsonElement<List<RecognizedSpan>>(element)
        // At most 500 spans are allowed per array, with unique ids. Empty arrays pass here, and
        // callers that need at least one span check that separately.
        require(spans.size <= 500 && spans.map { it.id }.distinct().size == spans.size)
        spans.forEach { span ->
            require(span.id.isNotBlank() && !span.id.startsWith("\$") && span.text.length <= 20_000)
            require(
                span.page >= 0 && span.page < count &&
                    span.region.size == 4 &&
                    span.region.all { it.isFinite() && it in 0f..1f }
            )
            // region holds four fractions in 0..1, with the first pair strictly less than the
            // second pair on each axis. For example, [0.1, 0.2, 0.5, 0.6] passes, but [0.5, 0.2,
            // 0.1, 0.6] and a zero-width [0.3, 0.2, 0.3, 0.6] fail.
            require(span.region[0] < span.region[2] && span.region[1] < span.region[3])
            if (span.uncertain) require(!span.reason.isNullOrBlank())
        }
        return spans
    }

    /**
     * Reads the stored record and keeps only the draft fields, dropping extras such as confirmed,
     * rawData and edits before decoding.
     */
    fun load(workspaceId: String, ref: RecordRef): RecognitionDraft =
        Json.decodeFromJsonElement<RecognitionDraft>(JsonObject(repository.read(workspaceId, ref).payload.filterKeys {
            it in setOf("questionText", "steps", "conditions", "pages", "linkedTaskId", "workspaceId", "purpose", "ref", "missingQuestion", "questionRegions", "questions", "skillRef")
        }))

    /**
     * Confirms a revision-1 draft that still matches its stored form and is unconfirmed. It writes
     * revision 2 under the same id and returns that ref.
     */
    fun confirm(draft: RecognitionDraft, edits: Map<String, String>): RecordRef {
        require(load(draft.workspaceId, draft.ref) == draft && draft.ref.revision == 1)
        require(repository.read(draft.workspaceId, draft.ref).payload["confirmed"] == JsonPrimitive(false))
        // A multi-question draft is confirmed only when it holds exactly one question. The
        // "$question" edit becomes the selection's text and the whole edit map is passed on.
        if (draft.questions.isNotEmpty()) {
            require(draft.questions.size == 1)
            return confirmSelected(draft, listOf(QuestionSelection(
                draft.questions.single().id,
                edits["\$question"],
                edits
            ))).single()
        }
        // The legacy path accepts at most one question region, so drafts covering several
        // questions are refused here.
        require(draft.questionRegions.size <= 1) { "图片包含多题，请返回裁剪选择一道题；原图已保留" }
        val spans = draft.steps + draft.questionRegions
        require(edits.keys.all { it in setOf("\$question", "\$conditions") || spans.any { span -> span.id == it } })
        // Each edit must be non-blank and at most 20,000 characters. Each uncertain span must have
        // an edit, and that edit must leave no unresolved text.
        require(edits.values.all { it.isNotBlank() && it.length <= 20_000 })
        val unresolved = spans.filter { it.uncertain }
        require(unresolved.all { it.id in edits }) { "请逐处核对不确定字迹" }
        require(unresolved.all { span -> !span.hasUnresolvedText(edits.getValue(span.id)) }) { "请补全无法识别的内容" }
        var questionText = edits["\$question"] ?: draft.questionText
        // For QUESTION captures the final text must be non-blank. If the draft was marked
        // missingQuestion, the user must also supply a "$question" edit that changes the text.
        require(draft.purpose != CapturePurpose.QUESTION || (questionText.isNotBlank() && (!draft.missingQuestion || ("\$question" in edits && questionText != draft.questionText)))) { "请补全原题" }
        var conditions = edits["\$conditions"]?.let { ContractJson.parseObject(it.encodeToByteArray()) } ?: draft.conditions
        // Span patches go only into parts the user did not replace wholesale. A directly edited
        // question text or conditions object is taken as already final.
        val questionOriginal = questionText == draft.questionText
        val conditionsOriginal = conditions == draft.conditions
        // Spans are patched from the last original position back, so text inserted by one
        // correction always lies after the spans still to be patched.
        spans.sortedByDescending { maxOf(draft.questionText.indexOf(it.text), draft.conditions.toString().indexOf(it.text)) }.forEach { span ->
            val edited = edits[span.id]?.takeUnless { it == span.text || span.text.isEmpty() } ?: return@forEach
            // conditions.toString() includes keys and JSON text. replaceFirstConditionText also
            // rewrites keys, so both count the same places. Zero matches leaves everything
            // unchanged.
            val matches = occurrences(draft.questionText, span.text) + occurrences(draft.conditions.toString(), span.text)
            // The matches are counted in the original texts. For example, the span "x" edited to
            // "yy" in the question "x+y" has one match and patches to "yy+y". A span occurring
            // twice needs a direct edit, and a span that is absent changes nothing.
            when {
                matches == 1 -> {
                    if (questionOriginal && span.text in draft.questionText) questionText = questionText.replaceFirst(span.text, edited)
                    if (conditionsOriginal && span.text !in draft.questionText) conditions = replaceFirstConditionText(conditions, span.text, edited)
                }
                matches > 1 -> require(!questionOriginal || !conditionsOriginal) { "请直接编辑完整题目以明确疑点位置" }
            }
            // After patching, an uncertain span whose original text still counts as unresolved
            // must not appear anywhere in the question or conditions.
            require(!span.uncertain || !span.hasUnresolvedText(span.text) || (!questionText.contains(span.text) && !conditionContains(conditions, span.text)))
        }
        // Steps and regions take their edited text and lose the uncertain flag. The ref moves to
        // revision 2, and missingQuestion is cleared only for QUESTION captures.
        val updated = draft.copy(
            questionText = questionText, steps = draft.steps.map { it.copy(text = edits[it.id] ?: it.text, uncertain = false) },
            conditions = conditions, ref = draft.ref.copy(revision = 2), missingQuestion = if (draft.purpose == CapturePurpose.QUESTION) false else draft.missingQuestion,
            questionRegions = draft.questionRegions.map { it.copy(text = edits[it.id] ?: it.text, uncertain = false) }
        )
        val payload = JsonObject(Json.encodeToJsonElement(updated).jsonObject +
            mapOf("confirmed" to JsonPrimitive(true), "edits" to Json.encodeToJsonElement(edits), "rawRef" to Json.encodeToJsonElement(draft.ref)))
        // The key "confirm-<id>" is passed with the payload, and the envelope is built lazily
        // inside the lambda. The repository decides how a repeated key is handled.
        repository.appendGenerated(draft.workspaceId, "confirm-${draft.ref.id}", payload) {
            listOf(RecordEnvelope(updated.ref, draft.workspaceId, draft.linkedTaskId ?: draft.ref.id, OffsetDateTime.now().toString(), payload))
        }
        return updated.ref
    }

    /**
     * Turns chosen questions of a revision-1 QUESTION draft into separate question records. The
     * same match and unconfirmed checks as confirm apply first.
     */
    fun confirmSelected(draft: RecognitionDraft, selections: List<QuestionSelection>): List<RecordRef> {
        require(draft.purpose == CapturePurpose.QUESTION && draft.ref.revision == 1)
        require(load(draft.workspaceId, draft.ref) == draft)
        require(repository.read(draft.workspaceId, draft.ref).payload["confirmed"] == JsonPrimitive(false))
        // Selections must be non-empty, have distinct question ids, and each name a question in
        // the draft. Unselected questions are simply skipped.
        require(selections.isNotEmpty() && selections.map { it.questionId }.distinct().size == selections.size)
        val questions = draft.questions.associateBy { it.id }
        require(questions.isNotEmpty())
        val selected = selections.associateBy { it.questionId }
        require(selected.keys.all { it in questions })
        // Records are built in the draft's question order, not the selection order. The selection
        // list in the payload follows the same order.
        val created = draft.questions.mapNotNull { question ->
            selected[question.id]?.let { confirmedQuestion(draft, question, it) }
        }
        val payload = buildJsonObject {
            put("rawRef", Json.encodeToJsonElement(draft.ref))
            put("selections", Json.encodeToJsonElement(draft.questions.mapNotNull { selected[it.id] }))
        }
        // Queue records are added only when the draft carries a skillRef. They are written in the
        // same appendGenerated batch as the new questions.
        val nextQueue = draft.skillRef?.let { QuestionQueueStore(repository).pendingCreationRecords(
            draft.workspaceId,
            draft.ref,
            created,
            it
        ) } ?: emptyList()
        repository.appendGenerated(
            draft.workspaceId,
            "confirm-selected-${draft.ref.id}",
            payload
        ) { created + nextQueue }
        return created.map { it.ref }
    }

    /**
     * Builds one confirmed question envelope from a recognized question and the user's selection
     * and edits. It does not write anything itself.
     */
    private fun confirmedQuestion(
        draft: RecognitionDraft,
        question: RecognizedQuestion,
        selection: QuestionSelection
    ): RecordEnvelope {
        require(question.completeness != QuestionCompleteness.INCOMPLETE) { "请补拍残缺题目" }
        // A region and an uncertain span with the same id are equal by decodeQuestions' rule, so
        // distinctBy keeps a single copy.
        val spans = (question.regions + question.uncertainSpans).distinctBy { it.id }
        val edits = selection.edits
        require(edits.keys.all { it in setOf("\$question", "\$conditions", "\$options") || spans.any { span -> span.id == it } })
        require(edits.values.all { it.isNotBlank() && it.length <= 20_000 })
        val unresolved = spans.filter { it.uncertain }
        require(unresolved.all { it.id in edits }) { "请逐处核对不确定字迹" }
        require(unresolved.all { span -> !span.hasUnresolvedText(edits.getValue(span.id)) }) { "请补全无法识别的内容" }
        // A NEEDS_REVIEW question must give the user something to check: either uncertain spans,
        // which all need edits, or a non-blank question text that differs from the recognized one.
        require(
            question.completeness != QuestionCompleteness.NEEDS_REVIEW ||
                unresolved.isNotEmpty() ||
                (
                    !selection.questionText.isNullOrBlank() &&
                        selection.questionText != question.text
                    )
        ) { "请补全核对后的题目" }
        // For the text, the selection's questionText wins, then the "$question" edit, then the
        // recognized text. Through confirm, the first two hold the same value.
        var questionText = selection.questionText ?: edits["\$question"] ?: question.text
        require(questionText.isNotBlank() && questionText.length <= 20_000)
        var conditions = edits["\$conditions"]?.let { ContractJson.parseObject(it.encodeToByteArray()) }
            ?: question.conditions
        // "$options" must be a JSON array of non-blank strings. Parse failures and non-array
        // values throw IllegalArgumentException like the other checks.
        var options = edits["\$options"]?.let {
            Json.parseToJsonElement(it).jsonArray.map { item ->
                require(item is JsonPrimitive && item.isString && item.content.isNotBlank())
                item.content
            }
        } ?: question.options
        // These flags decide which parts receive span patches. A directly edited part is only
        // checked to contain the corrected text.
        val questionOriginal = questionText == question.text
        val conditionsOriginal = conditions == question.conditions
        val optionsOriginal = options == question.options
        // As in confirm, spans are patched from the last original position back, each only where
        // it stood.
        val original = listOf(question.text, question.conditions.toString(), question.options.joinToString("\n"))
        // A span absent from all three texts has index -1 and sorts last. The option texts are
        // joined with newlines only for this ordering.
        spans.sortedByDescending { span -> original.maxOf { it.indexOf(span.text) } }.forEach { span ->
            val edited = edits[span.id] ?: return@forEach
            if (span.text.isEmpty() || edited == span.text) return@forEach
            val questionMatches = occurrences(question.text, span.text)
            val conditionMatches = occurrences(question.conditions.toString(), span.text)
            val optionMatches = question.options.sumOf { occurrences(it, span.text) }
            val total = questionMatches + conditionMatches + optionMatches
            // With exactly one match, an edited part that held the span must already contain the
            // corrected text. Only the unedited part that held the match is patched.
            if (total == 1) {
                require(questionMatches == 0 || questionOriginal || edited in questionText)
                require(conditionMatches == 0 || conditionsOriginal || conditionContains(conditions, edited))
                require(optionMatches == 0 || optionsOriginal || options.any { edited in it })
                if (questionOriginal && questionMatches == 1) questionText = questionText.replaceFirst(span.text, edited)
                if (conditionsOriginal && conditionMatches == 1) conditions = replaceFirstConditionText(conditions, span.text, edited)
                // Since the total is one, exactly one original option contains the span text, and
                // only the option at that index is patched.
                if (optionsOriginal && optionMatches == 1) options = options.mapIndexed { index, option -> if (span.text in question.options[index]) option.replaceFirst(span.text, edited) else option }
            } else {
                // 原文未出现或多次出现时无法定位疑点，只接受已在完整内容中直接编辑的结果。
                require((!questionOriginal && edited in questionText) || (!conditionsOriginal && conditionContains(conditions, edited)) || (!optionsOriginal && options.any { edited in it })) { "请直接编辑完整题目以明确疑点位置" }
            }
        }
        // Uncertain spans are checked against the final question, conditions and options.
        // Unresolved original text must not survive in any of them.
        spans.filter { it.uncertain && it.text.isNotBlank() }.forEach { span ->
            require(!span.hasUnresolvedText(span.text) || (
                span.text !in questionText &&
                    !conditionContains(conditions, span.text) &&
                    options.none { span.text in it }
                )) { "确认内容仍含无法识别的原文" }
        }
        // The stored text joins the question, one "key: value" line per condition and then the
        // options. For example, "Solve", {"x":1} and ["A","B"] give "Solve\nx: 1\nA\nB", and
        // string values appear without quotes.
        val text = (listOf(questionText) + conditions.flatMap { (key, value) ->
            listOf("$key: ${if (value is JsonPrimitive) value.content else value.toString()}")
        } + options).joinToString("\n")
        // A name-based UUID from the draft id and question id makes the same selection always map
        // to the same record id.
        val questionId = UUID.nameUUIDFromBytes(
            "${draft.ref.id}:${question.id}".encodeToByteArray()
        ).toString()
        val ref = RecordRef("question", questionId, 1)
        val updated = RecognitionDraft(
            questionText = text,
            steps = emptyList(),
            conditions = conditions,
            pages = draft.pages,
            linkedTaskId = null,
            workspaceId = draft.workspaceId,
            purpose = CapturePurpose.QUESTION,
            ref = ref,
            missingQuestion = false,
            questionRegions = question.regions.map { it.copy(text = edits[it.id] ?: it.text, uncertain = false) },
            skillRef = draft.skillRef
        )
        val payload = Json.encodeToJsonElement(updated).jsonObject + mapOf(
            "confirmed" to JsonPrimitive(true),
            "rawRef" to Json.encodeToJsonElement(draft.ref),
            "recognizedQuestionId" to JsonPrimitive(question.id),
            "edits" to Json.encodeToJsonElement(edits),
            "selection" to Json.encodeToJsonElement(selection),
            "options" to Json.encodeToJsonElement(options),
            "uncertainSpans" to Json.encodeToJsonElement(
                question.uncertainSpans.map { it.copy(text = edits[it.id] ?: it.text, uncertain = false) }
            )
        )
        return RecordEnvelope(
            ref,
            draft.workspaceId,
            questionId,
            OffsetDateTime.now().toString(),
            JsonObject(payload)
        )
    }

    /**
     * Replaces only the first occurrence of old, walking entries in order and patching each key
     * before its value. A matched primitive becomes a JSON string, so {"n": 12} with "1" to "7"
     * gives {"n": "72"}.
     */
    private fun replaceFirstConditionText(value: JsonObject, old: String, corrected: String): JsonObject {
        var pending = true
        fun patch(text: String): String =
            if (pending && old in text) text.replaceFirst(old, corrected).also { pending = false } else text
        // A key rename that collides with another key in the same object is rejected, and JsonNull
        // values are never patched.
        fun walk(element: JsonElement): JsonElement = when (element) {
            is JsonObject -> element.entries.map { (key, nested) -> patch(key) to walk(nested) }.let { entries ->
                require(entries.map { it.first }.distinct().size == entries.size) { "请明确编辑重复的条件名称" }
                JsonObject(entries.toMap())
            }
            is JsonArray -> JsonArray(element.map { walk(it) })
            is JsonPrimitive -> if (element != JsonNull && pending && old in element.content) JsonPrimitive(patch(element.content)) else element
        }
        return walk(value) as JsonObject
    }

    /**
     * Counts overlapping matches because the search restarts one character after each hit. For
     * example, "aaa" holds "aa" twice, and an empty value counts zero.
     */
    private fun occurrences(text: String, value: String): Int {
        if (value.isEmpty()) return 0
        var count = 0
        var index = text.indexOf(value)
        while (index >= 0) {
            count += 1
            index = text.indexOf(value, startIndex = index + 1)
        }
        return count
    }

    /**
     * Searches keys as well as values at every depth, matching how replaceFirstConditionText can
     * rewrite keys.
     */
    private fun conditionContains(value: JsonElement, text: String): Boolean = when (value) {
        is JsonObject -> value.any { (key, nested) -> key.contains(text) || conditionContains(nested, text) }
        is JsonArray -> value.any { conditionContains(it, text) }
        is JsonPrimitive -> text in value.content
    }
}
