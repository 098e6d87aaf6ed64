package cn.pririvo.aitutor.models

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.pririvo.aitutor.TutorApplication
import cn.pririvo.aitutor.core.models.ModelConfig
import cn.pririvo.aitutor.core.models.ModelRole
import cn.pririvo.aitutor.core.models.Protocol
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import stubs.keystore.AndroidKeyStoreProvider
import stubs.llm.LlmStandIn

/** A custom provider is saved with its key, its models are listed and the solver check passes. */
@RunWith(AndroidJUnit4::class)
class ModelSetupTest {
    private lateinit var llm: LlmStandIn

    @Before
    fun start() {
        AndroidKeyStoreProvider.install()
        llm = LlmStandIn(apiKey = "sk-test-123456").start()
    }

    @After
    fun stop() = llm.stop()

    @Test
    fun customProviderIsSavedListedAndChecked() = runBlocking {
        val graph = ApplicationProvider.getApplicationContext<TutorApplication>().graph
        val config = ModelConfig("custom", "Custom", llm.baseUrl, "stand-in-tutor", Protocol.CHAT_COMPLETIONS, "custom-key")
        graph.models.save(config, "sk-test-123456")
        assertEquals(listOf(config), graph.models.all())
        // The secret is stored under the config's key name "custom-key", while hasSecret is asked
        // by the config id.
        assertEquals("sk-test-123456", graph.secrets.get("custom-key"))
        assertTrue(graph.models.hasSecret("custom"))

        assertEquals(llm.models, graph.discoverModels(config).models.map { it.id })

        val report = graph.checkModel(config, ModelRole.SOLVER)
        // The report's text serves as the failure message, showing which of text, tools and usable
        // failed.
        assertTrue(report.toString(), report.text && report.tools && report.usable)
    }

    @Test
    fun responsesProtocolParsesTheStreamedDraftAndToolCall() = runBlocking {
        val graph = ApplicationProvider.getApplicationContext<TutorApplication>().graph
        val config = ModelConfig("responses", "Responses", llm.baseUrl, "stand-in-tutor", Protocol.RESPONSES, "responses-key")
        graph.models.save(config, "sk-test-123456")
        val report = graph.checkModel(config, ModelRole.SOLVER)
        assertTrue(report.toString(), report.text && report.tools && report.usable)
    }
}
