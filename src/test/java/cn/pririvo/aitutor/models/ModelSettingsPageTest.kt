package cn.pririvo.aitutor.models

import cn.pririvo.aitutor.navigation.appComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.pririvo.aitutor.core.models.DiscoveredModel
import cn.pririvo.aitutor.core.models.ModelCatalog
import cn.pririvo.aitutor.core.models.ModelConfig
import cn.pririvo.aitutor.core.models.ModelRole
import cn.pririvo.aitutor.core.models.Protocol
import cn.pririvo.aitutor.core.models.reasoningLevelOf
import cn.pririvo.aitutor.navigation.activeWorkspace
import cn.pririvo.aitutor.navigation.launchLocalApp
import cn.pririvo.aitutor.navigation.localGraph
import cn.pririvo.aitutor.navigation.openMineRow
import cn.pririvo.aitutor.navigation.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.llm.LlmStandIn

/** The model settings page and the model picker, driven from the local app against the LLM stand-in. */
@RunWith(AndroidJUnit4::class)
class ModelSettingsPageTest {
    @get:Rule
    val compose = appComposeRule()
    private val llm = LlmStandIn(apiKey = "sk-page-123456").start()

    @After
    fun stop() = llm.stop()

    @Test
    fun aCustomServiceIsSavedTestedAndThePickerLandsItsModelOnTheSolver() {
        val graph = localGraph()
        // The workspace is registered and made active before the launch, so the app opens on it
        // rather than on onboarding.
        activeWorkspace(graph)
        val copy = graph.uiCopy
        launchLocalApp()
        compose.openMineRow("mine-models")
        compose.onNodeWithText(copy.get("model.settings.displayName")).performTextInput("Stand-in")
        compose.onNodeWithTag("model-endpoint").performTextInput(llm.baseUrl)
        compose.onNodeWithTag("model-manual-model-id").performTextInput("stand-in-tutor")
        compose.onNodeWithTag("model-key").performTextInput("sk-page-123456")
        compose.onNodeWithTag("model-save-and-test").performScrollTo().performClick()
        // The connection message only appears once the save and its test have finished, so the
        // assertions below read stored results.
        compose.waitForText(copy.get("model.settings.connectionOk"))

        // single() also asserts that the form saved exactly one config.
        val saved = graph.models.all().single()
        assertEquals(llm.baseUrl to "stand-in-tutor", saved.endpoint to saved.modelId)
        assertTrue(graph.models.hasSecret(saved.id))
        assertEquals(llm.models, graph.models.discovery(saved.id)?.models?.map { it.id })
        assertTrue(graph.models.report(saved.id, ModelRole.SOLVER)!!.usable)

        // The chat's model chip opens the picker: it lists the service's models, checks each and
        // lands a usable one on the solver role.
        compose.onNodeWithTag("screen-back").performClick()
        compose.onNodeWithTag("tab-chat").performClick()
        compose.onNodeWithTag(MODEL_CHIP_TAG).performClick()
        compose.waitUntil(30_000) { graph.models.selected(ModelRole.SOLVER) != null }
        compose.onNodeWithTag("model-picker-row-stand-in-vision").performScrollTo().performClick()
        compose.waitUntil(10_000) { graph.models.selected(ModelRole.SOLVER)?.modelId == "stand-in-vision" }
        // GET /models declares low and high for that model, low its default: landing sets it, and the
        // picker's level row saves another pick into the request parameters.
        assertEquals("low", reasoningLevelOf(graph.models.selected(ModelRole.SOLVER)!!))
        // The chip shows the choice as soon as the sheet closes, without leaving the tab.
        compose.waitForText("SV · ${copy.get("model.level.low")}")
        compose.onNodeWithTag(MODEL_CHIP_TAG).performClick()
        // The level row is composed only after the reopened picker has loaded the model's declared
        // levels, so the test waits for it before scrolling to it.
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("model-level-high").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("model-level-high").performScrollTo().performClick()
        compose.waitUntil(10_000) { graph.models.selected(ModelRole.SOLVER)?.let(::reasoningLevelOf) == "high" }
        // Back closes the sheet, and the chip must then show the new level.
        Espresso.pressBack()
        compose.waitForText("SV · ${copy.get("model.level.high")}")
    }

    @Test
    fun aReasoningLevelIsStoredOnlyWhenTheModelDeclaresIt() {
        val graph = localGraph()
        val config = ModelConfig("levels", "Levels", llm.baseUrl, "stand-in-tutor", Protocol.CHAT_COMPLETIONS, "levels-key")
        graph.models.save(config, "sk-page-123456")
        // Before discovery no levels are known for the model, so the call returns false and
        // nothing is stored.
        assertFalse(graph.models.setReasoningLevel("levels", "high"))
        graph.models.recordDiscovery(
            graph.models.beginDiscovery("levels"),
            ModelCatalog(listOf(DiscoveredModel("stand-in-tutor", supportedLevels = listOf("low", "high")))),
        )
        // "max" is not among the recorded low and high, so this call throws, unlike the false
        // return for an undiscovered model.
        assertTrue(runCatching { graph.models.setReasoningLevel("levels", "max") }.isFailure)
        assertTrue(graph.models.setReasoningLevel("levels", "high"))
        // The level is kept on the saved config and read back from it through reasoningLevelOf.
        assertEquals("high", reasoningLevelOf(graph.models.all().single()))
    }
}
