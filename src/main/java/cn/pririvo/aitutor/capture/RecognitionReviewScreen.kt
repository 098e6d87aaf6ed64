/*
 * Shows a recognition draft so the user can check and correct it before confirming. When the draft
 * has questions, a per-question batch review is shown; otherwise a legacy single-question form is
 * shown. Both store state with rememberSaveable keyed on draft.ref.id, so switching drafts starts
 * with fresh edits, page and selection. Edits are kept as strings under question-prefixed keys and
 * are only turned into QuestionSelection values or a flat map when confirmed, after readiness
 * checks. Conditions and options are edited as plain lines and parsed back into JSON or a list by
 * the helpers at the bottom.
 */
package cn.pririvo.aitutor.capture

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.UiCopy
import cn.pririvo.aitutor.core.recognition.CapturePurpose
import cn.pririvo.aitutor.core.recognition.QuestionCompleteness
import cn.pririvo.aitutor.core.recognition.QuestionSelection
import cn.pririvo.aitutor.core.recognition.RecognitionDraft
import cn.pririvo.aitutor.core.recognition.RecognizedQuestion
import cn.pririvo.aitutor.core.recognition.RecognizedSpan
import cn.pririvo.aitutor.core.recognition.hasUnresolvedText
import cn.pririvo.aitutor.navigation.ScreenChrome
import cn.pririvo.aitutor.navigation.ScreenTitle
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement

@Composable
fun RecognitionReviewScreen(
    draft: RecognitionDraft,
    photos: PhotoImport,
    copy: UiCopy,
    onConfirm: (Map<String, String>) -> Unit,
    onBack: () -> Unit,
    onConfirmSelected: ((List<QuestionSelection>) -> Unit)? = null,
    onRephoto: () -> Unit = onBack,
    declareChrome: Boolean = true,
) {
    // Wrapping everything in key(draft.ref.id) discards the whole subtree, including plain
    // remember state, whenever a different draft is shown.
    key(draft.ref.id) {
        if (declareChrome) {
            ScreenChrome(copy.get("capture.title.recognize"), onBack = onBack)
            ScreenTitle(copy.get("capture.title.recognize"), null)
        }
        if (draft.questions.isNotEmpty()) {
            // Without onConfirmSelected, the fallback callback below can only report one question,
            // so enabled limits confirming to drafts with exactly one question.
            BatchQuestionReview(
                draft = draft,
                photos = photos,
                copy = copy,
                onConfirm = onConfirmSelected ?: remember(draft, onConfirm) {
                    { selections: List<QuestionSelection> ->
                        if (selections.size == 1) {
                            // Builds the flat legacy map from the span edits plus a "$question"
                            // entry, falling back to the draft's only question text when the
                            // selection carries none.
                            onConfirm(selections.single().edits + ("\$question" to (selections.single().questionText ?: draft.questions.single().text)))
                        }
                    }
                },
                onRephoto = onRephoto,
                enabled = onConfirmSelected != null || draft.questions.size == 1,
            )
        } else {
            LegacyQuestionReview(draft, photos, copy, onConfirm, onBack)
        }
    }
}

@Composable
private fun BatchQuestionReview(draft: RecognitionDraft, photos: PhotoImport, copy: UiCopy, onConfirm: (List<QuestionSelection>) -> Unit, onRephoto: () -> Unit, enabled: Boolean) {
    // The edits map, the checkbox map and the page and focus state are all saved per draft id, so
    // they survive configuration changes and reset for a new draft.
    val edits = savedTextEdits(draft.ref.id)
    val selected = rememberSaveable(draft.ref.id, saver = mapSaver({ it.toMap() }, { saved -> saved.map { it.key to it.value as Boolean }.toMutableStateMap() })) { mutableStateMapOf<String, Boolean>() }
    var page by rememberSaveable(draft.ref.id) { mutableIntStateOf(0) }
    var selectedSpan by rememberSaveable(draft.ref.id) { mutableStateOf(draft.questions.firstOrNull()?.regions?.firstOrNull()?.id) }
    var selectedQuestion by rememberSaveable(draft.ref.id) { mutableStateOf(draft.questions.firstOrNull()?.id) }
    val multi = draft.questions.size > 1
    // A question is ready only if it is not INCOMPLETE, its text is not blank, no uncertain span
    // still has unresolved text and its condition lines parse. A NEEDS_REVIEW question with no
    // uncertain spans also needs its text changed from the recognized text.
    fun ready(q: RecognizedQuestion): Boolean {
        if (q.completeness == QuestionCompleteness.INCOMPLETE || text(edits, q).isBlank()) return false
        if (q.spans().any { span -> val value = edits[q.key(span.id)] ?: span.text; span.hasUnresolvedText(value) }) return false
        // conditionsFromLines signals bad lines with require, so any exception here means the
        // condition text is malformed.
        if (runCatching { conditionsFromLines(edits[q.key("\$conditions")] ?: conditionLines(q.conditions), q.conditions) }.isFailure) return false
        return q.completeness != QuestionCompleteness.NEEDS_REVIEW || q.spans().isNotEmpty() || text(edits, q) != q.text
    }
    // Packs the question's current text with one edits map: each uncertain span's value,
    // "$conditions" as JSON object text and "$options" as a JSON array string.
    fun selection(q: RecognizedQuestion) = QuestionSelection(
        q.id,
        text(edits, q),
        q.spans().associate { span -> span.id to (edits[q.key(span.id)] ?: span.text) } +
            ("\$conditions" to conditionsFromLines(edits[q.key("\$conditions")] ?: conditionLines(q.conditions), q.conditions).toString()) +
            ("\$options" to Json.encodeToJsonElement(optionsFromLines(edits[q.key("\$options")] ?: q.options.joinToString("\n"), q.options)).toString()),
    )
    val activeQuestion = draft.questions.firstOrNull { it.id == selectedQuestion }
    // The highlight needs both the selected id and the current page, so paging away from the
    // span's page clears the highlighted region.
    val activeSpan = activeQuestion?.let { q -> (q.regions + q.uncertainSpans).firstOrNull { it.id == selectedSpan && it.page == page } }
    Text(copy.get("capture.review.batchIntro"))
    PhotoPageReview(photos, copy, draft.workspaceId, draft.pages, page, { page = it }, activeSpan?.region)
    val sorted = draft.questions
    // Select all sets each non-incomplete question to its readiness, which also unticks any
    // question that is not ready yet.
    if (multi) TextButton(onClick = { sorted.filter { it.completeness != QuestionCompleteness.INCOMPLETE }.forEach { selected[it.id] = ready(it) } }) { Text(copy.get("capture.review.selectAll")) }
    sorted.forEachIndexed { i, q ->
        val disabled = q.completeness == QuestionCompleteness.INCOMPLETE
        Card(Modifier.fillMaxWidth().testTag("capture-review-question-${q.id}")) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The row handles the toggle and the checkbox has onCheckedChange = null, so the
                // row and box act as one 48dp checkbox target.
                if (multi) Row(
                    Modifier.fillMaxWidth().heightIn(min = 48.dp)
                        .toggleable(
                            value = selected[q.id] == true,
                            enabled = !disabled,
                            role = Role.Checkbox,
                            onValueChange = { selected[q.id] = it },
                        )
                        .testTag("capture-review-select-${q.id}"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Checkbox(
                        checked = selected[q.id] == true,
                        onCheckedChange = null,
                        enabled = !disabled,
                    )
                    Text("${i + 1}", Modifier.padding(top = 12.dp))
                }
                // Incomplete questions are shown read-only with the reason and a rephoto action;
                // they can never be selected.
                if (disabled) {
                    Text(q.text)
                    Text(copy.format("capture.review.incomplete", "reason" to (q.reason ?: copy.get("capture.review.unknownReason"))), color = MaterialTheme.colorScheme.error)
                    OutlinedButton(
                        onClick = onRephoto,
                        modifier = Modifier.testTag("capture-review-rephoto-${q.id}"),
                    ) { Text(copy.get("capture.review.rephoto")) }
                } else {
                    // Text edits go under the "$question" key; until the user types, the field
                    // shows the recognized text.
                    OutlinedTextField(text(edits, q), { edits[q.key("\$question")] = it }, Modifier.fillMaxWidth().testTag("capture-review-text-${q.id}"), label = { Text(copy.get("capture.review.questionLabel")) })
                    if (q.options.isNotEmpty()) OutlinedTextField(edits[q.key("\$options")] ?: q.options.joinToString("\n"), { edits[q.key("\$options")] = it }, Modifier.fillMaxWidth(), label = { Text(copy.get("capture.review.optionsLabel")) })
                    if (q.conditions.isNotEmpty()) OutlinedTextField(edits[q.key("\$conditions")] ?: conditionLines(q.conditions), { edits[q.key("\$conditions")] = it }, Modifier.fillMaxWidth(), label = { Text(copy.get("capture.review.conditionsLabel")) })
                    if (q.completeness == QuestionCompleteness.NEEDS_REVIEW) Text(copy.format("capture.review.needsReview", "reason" to (q.reason.orEmpty())), color = MaterialTheme.colorScheme.error)
                    // Only uncertain spans get an editable transcript; Locate focuses that span
                    // and jumps to its page.
                    q.spans().forEach { span ->
                        Text(copy.format("capture.review.spanUncertain", "name" to (span.reason.orEmpty())), color = MaterialTheme.colorScheme.error)
                        OutlinedTextField(edits[q.key(span.id)] ?: span.text, { edits[q.key(span.id)] = it }, Modifier.fillMaxWidth().testTag("capture-review-span-${q.id}-${span.id}"), label = { Text(copy.get("capture.review.transcript")) })
                        OutlinedButton(
                            onClick = {
                                selectedQuestion = q.id
                                selectedSpan = span.id
                                page = span.page
                            },
                        ) { Text(copy.get("capture.review.locate")) }
                    }
                }
                // Every region, uncertain or not, gets a locate button labelled with its 1-based
                // page and position, e.g. the second region on page 0 reads as page 1, item 2.
                q.regions.forEachIndexed { index, span -> OutlinedButton({ selectedQuestion = q.id; selectedSpan = span.id; page = span.page }) { Text(copy.format("capture.review.spanTitle", "n" to "${span.page + 1}", "name" to "${index + 1}")) } }
            }
        }
    }
    // With several questions the ticked ones are confirmed; with one, it is confirmed unless it is
    // INCOMPLETE.
    val confirmed = sorted.filter { if (multi) selected[it.id] == true else it.completeness != QuestionCompleteness.INCOMPLETE }
    // All confirmed questions must pass ready, and at least one must be present.
    val canConfirm = enabled && confirmed.isNotEmpty() && confirmed.all(::ready)
    Button(onClick = { onConfirm(confirmed.map(::selection)) }, Modifier.testTag("capture-review-confirm"), enabled = canConfirm) { Text(if (multi) copy.format("capture.review.batchConfirm", "n" to "${confirmed.size}") else copy.get("capture.review.singleConfirm")) }
}

// The length prefix keeps question ids and field ids from running into each other.
private fun RecognizedQuestion.key(spanId: String) = "${id.length}:$id$spanId"
/**
 * Regions come first, so on a duplicate id distinctBy keeps the region copy before filtering to
 * uncertain spans.
 */
private fun RecognizedQuestion.spans(): List<RecognizedSpan> = (regions + uncertainSpans).distinctBy { it.id }.filter { it.uncertain }
/**
 * A saved edit wins over the recognized text, even when the edit is empty.
 */
private fun text(edits: Map<String, String>, q: RecognizedQuestion) = edits[q.key("\$question")] ?: q.text
/**
 * Primitives are shown by their content, so {"a":"3"} becomes "a: 3"; arrays and objects are shown
 * as JSON text.
 */
private fun conditionLines(value: JsonObject) = value.entries.joinToString("\n") { "${it.key}: ${(it.value as? JsonPrimitive)?.content ?: it.value.toString()}" }
// Parses "key: value" lines (ASCII or full-width colon); unchanged values keep their original JSON element.
private fun conditionsFromLines(value: String, original: JsonObject): JsonObject {
    // Untouched text returns the original object, keeping its key order and value types.
    if (value == conditionLines(original)) return original
    // Blank lines are skipped, and each remaining line must have a key and a value. Duplicate keys
    // fail the require after the map call.
    return JsonObject(value.lines().filter(String::isNotBlank).map {
        // The first colon of either kind splits the line, so "v: 5：m" gives key "v" and value
        // "5：m"; a line that starts with a colon fails.
        val i = it.indexOfFirst { c -> c == ':' || c == '：' }; require(i > 0)
        val k = it.substring(0, i).trim(); val v = it.substring(i + 1).trim(); require(k.isNotBlank() && v.isNotBlank())
        // A value that still matches the original's displayed text keeps the original element, so
        // a JSON number 5 stays a number. Changed or new values become JSON strings.
        original[k].let { old -> k to if (v == (old as? JsonPrimitive)?.content ?: old?.toString()) requireNotNull(old) else JsonPrimitive(v) }
    }.also { require(it.map(Pair<String, *>::first).distinct().size == it.size) }.toMap())
}
/**
 * Unchanged option text returns the original list; otherwise each non-blank line becomes one
 * option.
 */
private fun optionsFromLines(value: String, original: List<String>) = if (value == original.joinToString("\n")) original else value.lines().filter(String::isNotBlank)

/**
 * String-to-string state map whose entries are saved and restored through a plain Map, keyed on
 * the given id.
 */
@Composable
private fun savedTextEdits(id: String) = rememberSaveable(
    id,
    saver = mapSaver({ it.toMap() }, { saved -> saved.map { it.key to it.value as String }.toMutableStateMap() }),
) { mutableStateMapOf<String, String>() }

/**
 * Older single-question review in which span edits are keyed by bare span id and body and
 * conditions are separate saved strings.
 */
@Composable
private fun LegacyQuestionReview(draft: RecognitionDraft, photos: PhotoImport, copy: UiCopy, onConfirm: (Map<String, String>) -> Unit, onBack: () -> Unit) {
    var body by rememberSaveable(draft.ref.id) { mutableStateOf(draft.questionText) }
    var conditions by rememberSaveable(draft.ref.id) { mutableStateOf(conditionLines(draft.conditions)) }
    val edits = savedTextEdits(draft.ref.id)
    // Steps are listed before question regions, so the first step is focused first when there are
    // any steps.
    val spans = draft.steps + draft.questionRegions
    var page by rememberSaveable(draft.ref.id) { mutableIntStateOf(0) }
    var selectedSpan by rememberSaveable(draft.ref.id) { mutableStateOf(spans.firstOrNull()?.id) }
    PhotoPageReview(
        photos = photos,
        copy = copy,
        workspace = draft.workspaceId,
        pages = draft.pages,
        pageIndex = page,
        onPageChange = { page = it },
        region = spans.firstOrNull { it.id == selectedSpan && it.page == page }?.region,
    )
    // More than one question region only shows this notice here; canConfirm below blocks
    // confirming in that case.
    if (draft.questionRegions.size > 1) Text(copy.get("capture.review.multiQuestion"))
    if (draft.missingQuestion) Text(copy.get("capture.review.missingQuestion"))
    OutlinedTextField(body, { body = it }, Modifier.fillMaxWidth(), label = { Text(copy.get("capture.review.questionLabel")) })
    if (draft.conditions.isNotEmpty()) {
        OutlinedTextField(conditions, { conditions = it }, Modifier.fillMaxWidth(), label = { Text(copy.get("capture.review.conditionsLabel")) })
    }
    spans.forEach { span ->
        Card(Modifier.fillMaxWidth().testTag("capture-review-span-${span.id}")) {
            Column(Modifier.padding(12.dp)) {
                Text(copy.format("capture.review.spanTitle", "n" to "${span.page + 1}", "name" to span.id))
                if (span.uncertain) { Text(copy.format("capture.review.spanUncertain", "name" to (span.reason ?: "")), color = MaterialTheme.colorScheme.error) }
                OutlinedButton(onClick = { selectedSpan = span.id; page = span.page }) { Text(copy.get("capture.review.locate")) }
                OutlinedTextField(edits[span.id] ?: span.text, { edits[span.id] = it }, modifier = Modifier.fillMaxWidth(), label = { Text(copy.get("capture.review.transcript")) })
            }
        }
    }
    // Confirming needs at most one question region, no unresolved span text and parseable
    // conditions. For ANSWER drafts the body may be blank; otherwise it must not be blank, and a
    // missing question must be edited away from the recognized text.
    val canConfirm = draft.questionRegions.size <= 1 && spans.none { it.hasUnresolvedText(edits[it.id] ?: it.text) } &&
        (draft.purpose == CapturePurpose.ANSWER || (body.isNotBlank() && (!draft.missingQuestion || body != draft.questionText))) &&
        runCatching { conditionsFromLines(conditions, draft.conditions) }.isSuccess
    // A blank body is left out of the map, while "$conditions" is always sent, as the original
    // JSON when untouched.
    Button({ onConfirm(spans.associate { it.id to (edits[it.id] ?: it.text) } + (
        if (body.isNotBlank()) mapOf("\$question" to body) else emptyMap()) + mapOf("\$conditions" to conditionsFromLines(conditions, draft.conditions).toString())) },
        enabled = canConfirm,
        modifier = Modifier.testTag("capture-review-confirm"),
    ) { Text(copy.get(if (draft.purpose == CapturePurpose.QUESTION) "capture.review.singleConfirm" else "capture.review.confirm")) }
    // The back button returns the user to photo selection through onBack.
    OutlinedButton(onBack) { Text(copy.get("capture.backToSelection")) }
}
