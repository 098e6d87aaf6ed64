package cn.pririvo.aitutor.help

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasTestTag
import cn.pririvo.aitutor.navigation.appComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.pririvo.aitutor.navigation.activeWorkspace
import cn.pririvo.aitutor.navigation.launchLocalApp
import cn.pririvo.aitutor.navigation.localGraph
import cn.pririvo.aitutor.navigation.openMineRow
import cn.pririvo.aitutor.navigation.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The key help on the model settings page opens the guide scrolled to the provider's section, and back returns there. */
@RunWith(AndroidJUnit4::class)
class HelpReaderTest {
    @get:Rule
    val compose = appComposeRule()

    @Test
    fun keyHelpOpensTheGuideAtTheProvidersSection() {
        activeWorkspace(localGraph())
        launchLocalApp()
        compose.openMineRow("mine-models")
        compose.onNodeWithTag("model-provider-qwen").performScrollTo().performClick()
        compose.onNodeWithTag("model-key-help").performScrollTo().performClick()
        compose.onNodeWithTag("help-screen").assertExists()
        compose.waitForIdle()
        compose.onNodeWithTag("help-section-configure-ai-qwen").assertIsDisplayed()
        // Back goes to the model settings it was opened from.
        compose.onNodeWithTag("screen-back").performClick()
        compose.waitFor(hasTestTag("model-provider-qwen"))
    }
}
