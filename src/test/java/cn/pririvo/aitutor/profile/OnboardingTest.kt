/*
 * Drives onboarding in the launched local app: it picks the first stage and the first grade,
 * presses the start button, waits until the error tag appears, and then checks that the profile
 * store still has no active workspace.
 */
package cn.pririvo.aitutor.profile

import cn.pririvo.aitutor.navigation.appComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.pririvo.aitutor.TutorApplication
import cn.pririvo.aitutor.navigation.launchLocalApp
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.keystore.AndroidKeyStoreProvider

/**
 * Onboarding in the local app. The profile check rests on LearningCatalog, whose subject
 * literals are emptied, so the save shows the onboarding error and no workspace is made.
 */
@RunWith(AndroidJUnit4::class)
class OnboardingTest {
    @get:Rule
    val compose = appComposeRule()

    @Test
    fun savingAStageAndGradeShowsTheOnboardingError() {
        // Installed before the app is launched, ahead of anything the app builds at startup.
        AndroidKeyStoreProvider.install()
        val context = ApplicationProvider.getApplicationContext<TutorApplication>()
        launchLocalApp()
        compose.onNodeWithTag("onboarding-stage").onChildren().onFirst().performClick()
        compose.onNodeWithTag("onboarding-grade").onChildren().onFirst().performClick()
        compose.onNodeWithText("开始学习").performClick()
        // waitUntil needs a Boolean, so the helper below counts matching nodes; an assertion would
        // throw while the error is not yet shown.
        compose.waitUntil(5_000) {
            compose.onAllNodesWithTagExists("onboarding-error")
        }
        compose.onNodeWithTag("onboarding-error").assertExists()
        // The failed save must leave no active workspace behind.
        assertNull(context.graph.profiles.activeWorkspace())
    }

    /**
     * fetchSemanticsNodes returns the current matches without failing on zero, so this stays false
     * until the error node exists.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTagExists(tag: String) =
        onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
}
