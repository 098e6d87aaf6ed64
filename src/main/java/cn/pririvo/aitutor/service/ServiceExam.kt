/*
 * Turns a delivery's JSON content into an exam paper and shows a form where the student answers
 * each question. openExamPaper offers the latest delivery only when it matches the task's current
 * revision and decodes cleanly. ExamAnswerForm keeps an answer map keyed by question id, saves it
 * as a draft on every edit, and asks for confirmation before it passes the prompt and an answers
 * JSON string to onSubmit.
 */
package cn.pririvo.aitutor.service

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import cn.pririvo.aitutor.R
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

internal data class ExamQuestion(
    val id: String,
    val stem: String,
    val points: Int,
    val options: List<String>,
)

internal data class ExamPaper(
    val prompt: String,
    val questions: List<ExamQuestion>,
)

/**
 * Yields null when deliveries is empty, when the status is not "awaiting_student", when the
 * revision is zero or less or differs from the last delivery's revision, or when its content fails
 * to decode.
 */
internal fun TaskDetail.openExamPaper(): VerifiedDelivery? =
    deliveries.lastOrNull()?.takeIf {
        status == "awaiting_student" && revision > 0 && it.revision == revision &&
            decodeExamPaper(it.content) != null
    }

/**
 * Any thrown error, such as a non-object root, non-numeric points like "7.5" or a non-primitive
 * option, is caught and turns into null.
 */
internal fun decodeExamPaper(content: String): ExamPaper? = runCatching {
    val root = serviceJson.parseToJsonElement(content).jsonObject
    val prompt = root.str("exam_prompt")
    // A missing or non-array "exam_questions" becomes an empty list, which the check below
    // rejects.
    val questions = (root["exam_questions"] as? JsonArray)?.map { item ->
        ExamQuestion(
            id = item.jsonObject.str("id"),
            stem = item.jsonObject.str("stem"),
            points = item.jsonObject.str("points").toInt(),
            options = (item.jsonObject["options"] as? JsonArray)
                ?.map { (it as JsonPrimitive).content } ?: emptyList(),
        )
    } ?: emptyList()
    // A paper counts as usable only with a non-blank prompt, at least one question and no blank
    // question id.
    if (prompt.isBlank() || questions.isEmpty() || questions.any { it.id.isBlank() }) {
        null
    } else {
        ExamPaper(prompt, questions)
    }
}.getOrNull()

@Composable
internal fun ExamAnswerForm(
    draftKey: String,
    paper: ExamPaper,
    enabled: Boolean,
    loadDraft: (String) -> Map<String, String>,
    saveDraft: (String, Map<String, String>) -> Unit,
    onSubmit: (String, String) -> Unit,
) {
    // Keying remember on draftKey reloads the saved draft whenever the key changes.
    var answers by remember(draftKey) { mutableStateOf(loadDraft(draftKey)) }
    var confirmOpen by rememberSaveable(draftKey) { mutableStateOf(false) }
    ServiceCard(stringResource(R.string.service_exam_paper)) {
        paper.questions.forEachIndexed { index, question ->
            val number = index + 1
            Text(stringResource(R.string.service_exam_question, number, question.stem, question.points))
            question.options.forEachIndexed { optionIndex, option ->
                val letter = 'A' + optionIndex
                val clean = option.trim()
                // Prefix the option letter unless the text already starts with it
                Text(if (clean.length > 1 && clean[0] == letter && clean[1] in ".．、)）:：") clean else "$letter. $clean")
            }
            // Each change builds a new map with this question's entry replaced and saves it at
            // once under draftKey.
            LabeledField(
                value = answers[question.id].orEmpty(),
                onValueChange = {
                    answers = answers + (question.id to it)
                    saveDraft(draftKey, answers)
                },
                label = stringResource(R.string.service_exam_answer, number),
                minLines = if (question.options.isNotEmpty()) 1 else 2,
                enabled = enabled,
            )
        }
        Button(
            onClick = { confirmOpen = true },
            enabled = enabled,
            modifier = Modifier.fillMaxWidth(),
            content = ServiceExamLabels.submitButtonLabel,
        )
    }
    // The dialog counts questions with a missing or blank answer. With 5 questions and 2 answered,
    // it reports 3.
    if (confirmOpen) {
        AlertDialog(
            onDismissRequest = { confirmOpen = false },
            title = ServiceExamLabels.confirmLabel,
            text = {
                val blank = paper.questions.count { answers[it.id].isNullOrBlank() }
                Text(stringResource(R.string.service_exam_blank_count, blank))
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmOpen = false
                        onSubmit(
                            paper.prompt,
                            buildJsonObject {
                                // Only ids present in the map are sent, for example
                                // {"answers":{"q1":"B"}}, so never-touched questions are left out
                                // rather than sent as empty strings.
                                put("answers", JsonObject(answers.mapValues { JsonPrimitive(it.value) }))
                            }.toString(),
                        )
                    },
                    enabled = enabled,
                    content = ServiceExamLabels.submitTextButtonLabel,
                )
            },
            dismissButton = { TextButton(onClick = { confirmOpen = false }, content = ServiceExamLabels.keepWorkingButtonLabel) },
        )
    }
}
