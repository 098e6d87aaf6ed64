package cn.pririvo.aitutor.review

import android.content.Intent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import cn.pririvo.aitutor.navigation.appComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.pririvo.aitutor.navigation.waitFor
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import androidx.test.core.app.ApplicationProvider
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.MainActivity
import cn.pririvo.aitutor.core.models.ModelConfig
import cn.pririvo.aitutor.core.models.ModelRole
import cn.pririvo.aitutor.core.models.Protocol
import cn.pririvo.aitutor.core.records.RecordEnvelope
import cn.pririvo.aitutor.core.records.RecordRef
import cn.pririvo.aitutor.navigation.activeWorkspace
import cn.pririvo.aitutor.navigation.launchLocalApp
import cn.pririvo.aitutor.navigation.localGraph
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import stubs.llm.LlmStandIn

/**
 * The local app as a user meets it in these tests: the LLM stand-in saved, checked and chosen as the
 * solver model, an active senior mathematics workspace, and MainActivity opened on a tab.
 */
class LocalShell {
    val llm: LlmStandIn
    val graph: AppGraph
    val workspace: String

    init {
        graph = localGraph()
        llm = LlmStandIn().start()
        val config = ModelConfig("stand-in", "Stand-in", llm.baseUrl, "stand-in-tutor", Protocol.CHAT_COMPLETIONS, "stand-in-key")
        graph.models.save(config, "sk-stand-in")
        val ticket = graph.models.beginProbe(config.id)
        graph.models.recordProbe(ticket, ModelRole.SOLVER, runBlocking { graph.checkModel(config, ModelRole.SOLVER) })
        graph.models.select(ModelRole.SOLVER, config.id)
        workspace = activeWorkspace(graph)
    }

    /** Appends [payload] as a new record of [kind] in the task [taskId]. */
    fun seed(kind: String, taskId: String, payload: JsonObject, id: String = UUID.randomUUID().toString()): RecordRef {
        val record = RecordEnvelope(RecordRef(kind, id, 1), workspace, taskId, OffsetDateTime.now().toString(), payload)
        graph.records.appendBatch(workspace, listOf(record), "$kind-$id")
        return record.ref
    }

    /** Evidence of one answer on [knowledgeId], [daysAgo] days back, as an exam result writes it. */
    fun seedEvidence(knowledgeId: String, outcome: String, daysAgo: Long): RecordRef {
        val at = OffsetDateTime.now().minusDays(daysAgo).toString()
        return seed("knowledge-evidence", "earlier-exam", buildJsonObject {
            put("knowledgeId", knowledgeId); put("outcome", outcome); put("questionId", "q1"); put("submittedAt", at); put("attemptedAt", at)
        })
    }

    /** MainActivity with the OPEN_TAB extra, as the reminder's notification opens it. */
    fun open(tab: String) =
        launchLocalApp(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra(EXTRA_OPEN_TAB, tab))

    /** MainActivity through the manifest's .LocalTutor launcher alias. */
    fun openLocalTutor() = launchLocalApp()

    fun stop() = llm.stop()
}

/** The local-shell UI tests' harness: the Compose rule, and a LocalShell whose LLM stand-in stops after each test. */
@RunWith(AndroidJUnit4::class)
abstract class LocalShellTest {
    @get:Rule val compose = appComposeRule()
    protected val shell = LocalShell()
    protected val copy = shell.graph.uiCopy

    @After fun stop() = shell.stop()

    /** The REVIEW tab, opened on one knowledge point answered wrong five days ago, with its due toast dismissed. */
    protected fun openReviewWithOneDue(): MainActivity {
        shell.seedEvidence("senior.math.functions", "ERROR", 5)
        val activity = shell.open("REVIEW").get()
        compose.waitFor(hasTestTag("review-due-count") and hasText("1"))
        compose.onNodeWithText(copy["shell.dueToast.dismiss"]).performClick()
        return activity
    }
}
