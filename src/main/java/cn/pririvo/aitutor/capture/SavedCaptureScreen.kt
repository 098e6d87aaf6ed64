/*
 * Shows every saved revision of one capture record and lets the user reuse its photos for a new
 * question or link a confirmed submission to a target record. The loader given to rememberPageData
 * reads the workspace's records and keeps those with the ref's kind and id, ordered by revision.
 * It computes gradability and link targets only when the newest revision is a confirmed
 * submission. Until that data is Ready a placeholder is shown; after that come the newest
 * revision's photo pages, one card per revision, the link buttons and an outcome notice. The reuse
 * and link actions share the busy flag, which disables both kinds of button while either one runs.
 */
package cn.pririvo.aitutor.capture

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.recognition.CapturePurpose
import cn.pririvo.aitutor.core.recognition.PhotoPage
import cn.pririvo.aitutor.core.recognition.SubmissionLinker
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.navigation.PageData
import cn.pririvo.aitutor.navigation.PageDataPlaceholder
import cn.pririvo.aitutor.navigation.ScreenChrome
import cn.pririvo.aitutor.navigation.ScreenTitle
import cn.pririvo.aitutor.navigation.rememberPageData

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun SavedCaptureScreen(graph: AppGraph, ref: RecordRef, onBack: () -> Unit, onNewQuestion: () -> Unit) {
    val copy = graph.uiCopy
    // checkNotNull throws IllegalStateException when no workspace is active, so this screen must
    // only be composed after one is open.
    val ws = checkNotNull(graph.profiles.activeWorkspace())
    // Bumped after a successful link so the history reloads.
    var refresh by remember { mutableIntStateOf(0) }
    // Holds the message from the last reuse or link attempt, and each new result replaces it.
    // Because it uses remember rather than rememberSaveable, it is lost when the activity is
    // recreated.
    var notice by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Keyed by ref.id, so the selected page returns to 0 when a different record is shown but
    // survives configuration changes for the same one.
    var pageIndex by rememberSaveable(ref.id) { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val state by rememberPageData(graph, ws, ref, refresh) {
        // History comes from currentOnly = false, keeps entries whose kind and id both match, and
        // is sorted ascending by revision. For example, revisions 3, 1, 2 become 1, 2, 3, so
        // lastOrNull yields revision 3 as the latest.
        val history = graph.records.records(ws, currentOnly = false)
            .filter { it.ref.kind == ref.kind && it.ref.id == ref.id }
            .sortedBy { it.ref.revision }
            .toList()
        val latest = history.lastOrNull()
        val linker = SubmissionLinker(graph.records)
        SavedCaptureValues(
            history,
            if (latest?.ref?.kind == "submission" && latest.payload["confirmed"] == JsonPrimitive(true)) linker.canGrade(ws, latest.ref) else false,
            if (latest?.ref?.kind == "submission" && latest.payload["confirmed"] == JsonPrimitive(true)) linker.availableTargets(ws) else emptyList(),
        )
    }
    val data = (state as? PageData.Ready)?.value
    ScreenChrome(copy.get("capture.title.saved"), onBack = onBack)
    if (data == null) {
        PageDataPlaceholder(state)
        return
    }
    val versions = data.history
    val latest = versions.lastOrNull()
    // Photo pages come only from the newest revision. A missing "pages" key gives an empty list,
    // and the value is decoded again on every recomposition.
    val pages = latest?.payload?.get("pages")?.let { Json.decodeFromJsonElement<List<PhotoPage>>(it) } ?: emptyList()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ScreenTitle(copy.get("capture.title.saved"), null)
        PhotoPageReview(
            graph.photos,
            copy,
            ws,
            pages,
            pageIndex,
            { pageIndex = it },
            onReuseOriginal = { replacement ->
                busy = true
                scope.launch {
                    try {
                        // The controller runs on the IO dispatcher, and onNewQuestion is called
                        // only after startFromOriginal returns without throwing.
                        withContext(Dispatchers.IO) { CaptureController(ws, CapturePurpose.QUESTION, graph.records, graph.photos).startFromOriginal(replacement) }
                        onNewQuestion()
                    } catch (cause: CancellationException) {
                        // Rethrowing cancellation keeps a cancelled scope from being reported as a
                        // failed selection; finally still clears busy.
                        throw cause
                    } catch (_: Exception) {
                        notice = copy.get("capture.saved.notice.newSelectionFailed")
                    } finally {
                        busy = false
                    }
                }
            },
            reuseEnabled = !busy,
        )
        // One card per revision, oldest first; the test tag includes the revision so each card can
        // be found on its own.
        versions.forEach { envelope ->
            Card(modifier = Modifier.fillMaxWidth().testTag("saved-version-${envelope.ref.revision}")) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    val versionLabel = copy.format("capture.saved.version", "n" to envelope.ref.revision.toString())
                    // The status text is appended straight to the version label, with no separator
                    // added here.
                    val statusLabel = copy.get(if (envelope.payload["confirmed"]?.jsonPrimitive?.booleanOrNull == true) "capture.saved.confirmed" else "capture.saved.unconfirmed")
                    Text(versionLabel + statusLabel)
                    envelope.payload["questionText"]?.jsonPrimitive?.contentOrNull?.takeIf(String::isNotBlank)?.let { Text(it) }
                    envelope.payload["steps"]?.jsonArray?.forEach { step ->
                        val stepText = step.jsonObject["text"]!!.jsonPrimitive.content
                        Text(stepText)
                        if (step.jsonObject["uncertain"]?.jsonPrimitive?.booleanOrNull == true) {
                            // A missing or null reason leaves only the uncertainty prefix.
                            val reason = step.jsonObject["reason"]?.jsonPrimitive?.contentOrNull.orEmpty()
                            Text(copy.get("capture.saved.uncertainPrefix") + reason)
                        }
                    }
                    // Primitive values show their raw content without JSON quotes; objects and
                    // arrays show their JSON text after the full-width colon.
                    envelope.payload["conditions"]?.jsonObject?.forEach { (key, value) ->
                        Text("$key：${(value as? JsonPrimitive)?.content ?: value.toString()}")
                    }
                }
            }
        }
        // Repeats the loader's confirmed-submission condition, so link controls appear only for
        // the same newest revision the targets were computed for.
        if (latest?.ref?.kind == "submission" && latest.payload["confirmed"]?.jsonPrimitive?.booleanOrNull == true) {
            val linker = SubmissionLinker(graph.records)
            Text(copy.get(if (data.canGrade) "capture.saved.readyToGrade" else "capture.saved.notGradable"))
            data.targets.forEach { target ->
                OutlinedButton(
                    {
                        busy = true
                        scope.launch {
                            try {
                                linkSavedSubmission(linker, ws, latest.ref, target)
                                // Runs only if the link call did not throw; bumping the key
                                // reloads the history.
                                refresh += 1
                                notice = copy.get("capture.saved.linked")
                            } catch (cause: CancellationException) {
                                throw cause
                            } catch (_: Exception) {
                                notice = copy.get("capture.saved.linkFailed")
                            } finally {
                                busy = false
                            }
                        }
                    },
                    enabled = !busy && latest.payload["targetRef"] != Json.encodeToJsonElement(target.ref),
                ) {
                    // Falls back to the target's id when it has no questionText; the label then
                    // keeps at most the first 80 characters.
                    val targetText = target.payload["questionText"]?.jsonPrimitive?.contentOrNull ?: target.ref.id
                    Text(copy.get("capture.saved.linkAction") + "：${targetText.take(80)}")
                }
            }
        }
        // Stays visible until the next action replaces it.
        notice?.let { Text(it) }
        OutlinedButton(onBack) { Text(copy.get("capture.backToChat")) }
    }
}
