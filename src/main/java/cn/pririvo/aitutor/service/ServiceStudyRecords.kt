/*
 * Two Compose dialogs built on ApiClient. The first lists a profile's study records, opens one
 * into a detail view and lets the learner submit an answer. The second loads and saves free-text
 * course progress for a chosen subject. Each dialog keeps its state in MutableState holders and
 * passes the holders themselves, not the values read from them, to suspend helpers launched from
 * its coroutine scope, so that code works on the same state the dialog renders. Network loads run
 * on Dispatchers.IO, and studyText flattens record JSON that is not delivery content.
 */
package cn.pririvo.aitutor.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.pririvo.aitutor.copy.LocalUiCopy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

@Composable
fun StudyRecordsDialog(api: ApiClient, profile: String, onClose: () -> Unit) {
    val copy = LocalUiCopy.current
    val scope = rememberCoroutineScope()
    // The holder is kept apart from its delegate because saveStudyAnswer receives the holder
    // itself.
    val recordsState = remember { mutableStateOf<List<StudyRecord>>(emptyList()) }
    var records by recordsState
    val detailState = remember { mutableStateOf<StudyRecordDetail?>(null) }
    var detail by detailState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Busy starts true, so the progress bar shows, record buttons stay disabled and the empty
    // message stays hidden until the first load in LaunchedEffect ends.
    val busyState = remember { mutableStateOf(true) }
    var busy by busyState
    // Only the typed answer uses rememberSaveable, so it survives a configuration change while
    // records, detail and error are fetched again.
    val answerState = rememberSaveable { mutableStateOf("") }
    var answer by answerState
    val messageState = remember { mutableStateOf<String?>(null) }
    val message by messageState
    // Each call replaces the whole list, and the API call runs on Dispatchers.IO.
    suspend fun reload() {
        records = withContext(Dispatchers.IO) { api.records(profile) }
    }
    // Keyed on profile, so the list reloads when the profile changes. The finally block clears
    // busy on both success and failure, and a failure leaves the previous records in place.
    LaunchedEffect(profile) {
        try {
            reload()
        } catch (e: Exception) {
            error = serviceErrorMessage(copy, e)
        } finally {
            busy = false
        }
    }
    // Runs in the composition's scope, so the coroutine is cancelled if the dialog leaves
    // composition.
    fun openRecord(record: StudyRecord) {
        scope.launch { openStudyRecord(copy, busyState, errorState, answerState, api, record, detailState) }
    }
    fun submitAnswer(current: StudyRecordDetail) {
        scope.launch {
            saveStudyAnswer(current, copy, busyState, errorState, answerState, api, messageState, detailState, profile, recordsState)
        }
    }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(copy.get("service.common.close")) } },
        title = { Text(copy.get("service.records.title")) },
        text = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 620.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(copy.get("service.records.evidencePolicy"), style = MaterialTheme.typography.bodySmall)
                if (busy) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                message?.takeIf { it.isNotBlank() }?.let { Text(it) }
                // Known kinds get a localized label and unknown kinds show their raw string. For
                // example, "imported_note" maps to the imported label, while a kind "quiz" would
                // show as "quiz".
                records.forEach { record ->
                    val kind = mapOf(
                        "exam" to copy.get("service.records.exam"),
                        "practice" to copy.get("service.records.practice"),
                        "review" to copy.get("service.records.review"),
                        "assessment" to copy.get("service.records.assessment"),
                        "correction" to copy.get("service.records.correction"),
                        "imported_note" to copy.get("service.records.imported"),
                    )[record.kind] ?: record.kind
                    // Only "GRADED" is localized; every other status is shown as the server sent
                    // it.
                    val status = when (record.status) {
                        "GRADED" -> copy.get("service.records.graded")
                        else -> record.status
                    }
                    // Disabled while busy, so a record cannot be opened during a load or submit.
                    OutlinedButton(
                        onClick = { openRecord(record) },
                        Modifier.fillMaxWidth(),
                        enabled = !busy,
                    ) { Text("$kind · $status") }
                }
                // Checking busy keeps the empty message from flashing before the first load ends.
                if (records.isEmpty() && !busy) {
                    ServiceEmpty(copy.get("service.records.empty"))
                }
                detail?.let { opened ->
                    HorizontalDivider()
                    Text(
                        copy.format(
                            "service.records.evidence",
                            "value" to opened.record.evidence,
                        ),
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // The warning sits beside the content; the content is still rendered when the
                    // evidence is not valid.
                    if (!opened.evidenceValid) {
                        Text(
                            copy.get("service.records.invalidEvidence"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // There are three rendering paths. If the serialized content decodes to a
                    // non-empty delivery, the verified view is used. Otherwise studyText is tried,
                    // and if it yields only blank text a fixed structured-record label is shown.
                    if (DeliveryContent.decode(opened.content.toString()).isNotEmpty()) {
                        ServiceVerifiedContent(opened.content.toString(), "", api)
                    } else {
                        val renderedText = studyText(opened.content)
                        if (renderedText.isNotBlank()) {
                            ServiceRichText(renderedText)
                        } else {
                            Text(copy.get("service.records.structuredRecord"))
                        }
                    }
                    // Only an exam counts as graded. A GRADED practice still shows the answer
                    // field, while a GRADED exam hides it.
                    val graded = opened.record.kind == "exam" && opened.record.status == "GRADED"
                    if (opened.record.kind in setOf("practice", "exam", "review") && !graded) {
                        LabeledField(
                            answer,
                            { answer = it },
                            copy.get("service.records.ownAnswer"),
                            minLines = 4,
                        )
                        // Needs a non-blank answer and no operation in flight, so blank or
                        // duplicate submissions cannot start.
                        Button(
                            onClick = { submitAnswer(opened) },
                            Modifier.fillMaxWidth(),
                            enabled = answer.isNotBlank() && !busy,
                        ) { Text(copy.get("service.records.submit")) }
                    }
                }
            }
        },
    )
}

@Composable
fun CourseContextDialog(
    state: ServiceUiState,
    api: ApiClient,
    onClose: () -> Unit,
) {
    val copy = LocalUiCopy.current
    // This is null when there is no session or no profile matches its id. In that case the load
    // effect returns early and save does nothing.
    val profile = state.profiles.firstOrNull { it.id == state.session?.profileId }
    val scope = rememberCoroutineScope()
    // Starts from the first teacher's subject, or empty when there are no teachers. It uses plain
    // remember, so the choice is not restored after recreation.
    val subjectState = remember { mutableStateOf(state.teachers.firstOrNull()?.subject.orEmpty()) }
    var subject by subjectState
    val progressState = rememberSaveable { mutableStateOf("") }
    var progress by progressState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Keyed on profile id and subject, so choosing another subject reloads it and overwrites
    // whatever progress text was typed. A missing profile or blank subject skips the load and
    // leaves busy false.
    LaunchedEffect(profile?.id, subject) {
        if (profile == null || subject.isBlank()) return@LaunchedEffect
        busy = true
        try {
            // The loaded value replaces the progress field. The helper also receives the subject
            // holder, and on failure the field keeps its previous text.
            progress = withContext(Dispatchers.IO) {
                loadCourseContext(api, profile, subjectState)
            }
        } catch (e: Exception) {
            error = serviceErrorMessage(copy, e)
        } finally {
            busy = false
        }
    }
    fun save() {
        // With no resolved profile, save returns without launching anything.
        val current = profile ?: return
        scope.launch { submitCourseContext(current, onClose, copy, busyState, errorState, api, subjectState, progressState) }
    }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = { save() }, enabled = !busy && subject.isNotBlank()) {
                Text(copy.get("service.common.save"))
            }
        },
        dismissButton = { TextButton(onClose) { Text(copy.get("common.cancel")) } },
        title = { Text(copy.get("service.course.title")) },
        text = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(copy.get("service.course.description"), style = MaterialTheme.typography.bodySmall)
                // With teachers, the subject comes from a choice list that holds one entry per
                // subject; distinctBy keeps the first teacher's name for each. Without teachers, a
                // subject id is typed in by hand.
                if (state.teachers.isNotEmpty()) {
                    Choice(
                        copy.get("service.course.subject"),
                        subject,
                        state.teachers.map { it.subject to it.name }.distinctBy { it.first },
                    ) { subject = it }
                } else {
                    LabeledField(subject, { subject = it }, copy.get("service.course.subjectId"))
                }
                LabeledField(progress, { progress = it }, copy.get("service.course.progress"), minLines = 5)
                if (busy) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

// Flattens the readable fields of a structured record into plain text.
private fun studyText(node: JsonElement): String = when (node) {
    is JsonObject -> node.filterKeys {
        // Keys are matched case-insensitively against this fixed set. Any other key is dropped,
        // and kept entries appear in the object's own order, separated by blank lines.
        it.lowercase() in setOf(
            "title", "stem", "question", "prompt", "text", "markdown", "latex",
            "questions", "items", "options", "choices", "explanation",
            "feedback", "summary", "topic", "actual_answers", "grading_status",
        )
    }.entries.joinToString("\n\n") { (key, child) ->
        if (child is JsonArray && key.lowercase() in setOf("questions", "items")) {
            // Questions and items are numbered from 1. For example, ["a","b"] becomes "1. a", a
            // blank line, then "2. b".
            child.mapIndexed { index, item -> "${index + 1}. ${studyText(item)}" }
                .joinToString("\n\n")
        } else {
            // Nested objects are filtered by the same key set. Arrays under other keys are joined
            // with single newlines, and a JSON null becomes an empty string through contentOrNull.
            studyText(child)
        }
    }
    is JsonArray -> node.joinToString("\n") { studyText(it) }
    is JsonPrimitive -> node.contentOrNull.orEmpty()
}
