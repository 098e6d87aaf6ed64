package cn.pririvo.aitutor.service

import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import cn.pririvo.aitutor.MainActivity
import cn.pririvo.aitutor.TutorApplication
import cn.pririvo.aitutor.navigation.launchLocalApp
import org.robolectric.android.controller.ActivityController
import cn.pririvo.aitutor.navigation.appComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import stubs.keystore.AndroidKeyStoreProvider
import stubs.service.Profile
import stubs.service.ServiceStandIn

/** The phone number the service UI tests sign in with. */
const val PHONE = "13800000001"

/** Starts the backend stand-in and points the service client at it (aitutor.service.url). */
fun startServiceStandIn(eventPauseMillis: Long = 20): ServiceStandIn {
    AndroidKeyStoreProvider.install()
    return ServiceStandIn(eventPauseMillis).start().also { System.setProperty("aitutor.service.url", it.baseUrl) }
}

/** Stops the stand-in and clears the setting. */
fun stopServiceStandIn(standIn: ServiceStandIn) {
    System.clearProperty("aitutor.service.url")
    standIn.stop()
}

/** The service UI tests' harness: the Compose rule, and the backend stand-in stopped after each test. */
@RunWith(AndroidJUnit4::class)
abstract class ServiceAppTest {
    @get:Rule
    val compose = appComposeRule()
    protected val standIn = startServiceStandIn()

    @After
    fun stopStandIn() = stopServiceStandIn(standIn)

    /** Sets the signed-in student's learning grade from the mine tab and hands back the profile the stand-in saved. */
    internal fun setLearningGrade(grade: Int): Profile {
        compose.clickText(copy("shell.tab.mine"))
        compose.clickText("Student ${PHONE.takeLast(4)}")
        compose.clickText(learningGradeLabel(uiCopy, grade))
        compose.awaitNotBusy()
        compose.clickText(copy("service.account.learningGradeContinue"))
        compose.waitForText(copy("service.common.save"))
        return synchronized(standIn.state()) { standIn.state().accounts.values.single().profile }
    }
}

/** The application as the test runs it: its service graph, view model and copy. */
fun serviceApp(): TutorApplication = ApplicationProvider.getApplicationContext()

/** A UI text from the app's copy. */
fun copy(key: String): String = serviceApp().service.uiCopy[key]

/** Launches MainActivity as the launcher does, which shows ServiceRoot. */
fun launchServiceApp(): MainActivity = launchServiceAppController().get()

/**
 * The same launch, handing back the controller that moves the activity through its lifecycle. It
 * starts with FileProvider's static root cache empty, as a new process does: Robolectric keeps that
 * cache across tests while each test has its own cache directory, so shares would fail after another.
 */
fun launchServiceAppController(): ActivityController<MainActivity> {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    return launchLocalApp(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setComponent(ComponentName(serviceApp(), MainActivity::class.java)))
}

/** Waits until a node with [text] exists. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 20_000) =
    waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Clicks the enabled clickable node that shows [text] once it shows, scrolled into view first where it lies in a scrolling page. */
fun ComposeTestRule.clickText(text: String, substring: Boolean = false) {
    val node = onNode(awaitNode(hasText(text, substring) and hasClickAction()))
    // A page that reloads (the review page does when a history entry changes) can drop the node
    // between finding, scrolling to and clicking it; the click is then not made, so it is looked for again.
    try {
        if (node.fetchSemanticsNode().let { generateSequence(it.parent) { parent -> parent.parent } }
                .any { SemanticsActions.ScrollBy in it.config }) node.performScrollTo()
        node.performClick()
    } catch (e: AssertionError) {
        if (listOf("no longer in the tree", "could not find any node").none { e.message?.contains(it) == true }) throw e
        clickText(text, substring)
    }
}

/** Types [text] into the enabled text field labelled [label] once it shows. */
fun ComposeTestRule.typeText(label: String, text: String) =
    onNode(awaitNode(hasText(label) and hasSetTextAction())).performTextInput(text)

private fun ComposeTestRule.awaitNode(matcher: SemanticsMatcher): SemanticsMatcher = (matcher and isEnabled()).also { enabled ->
    waitUntil(20_000) { onAllNodes(enabled).fetchSemanticsNodes().isNotEmpty() }
}

/**
 * On the sign-in page: types [phone], accepts the account notice, asks for a code, then types the
 * code the stand-in logged (or, with [wrongCode], a code it did not send) and presses sign in.
 */
fun ComposeTestRule.enterLoginCode(standIn: ServiceStandIn, phone: String = PHONE, wrongCode: Boolean = false) {
    typeText(copy("service.login.phone"), phone)
    onNodeWithText(serviceApp().getString(cn.pririvo.aitutor.R.string.service_login_account_notice)).performClick()
    clickText(copy("service.login.requestCode"))
    // The code field opens once the challenge is answered, after the stand-in logged its code.
    val codeField = awaitNode(hasText(copy("service.login.code")) and hasSetTextAction())
    onNode(codeField).performTextInput(checkNotNull(standIn.lastCode(phone)) + if (wrongCode) "0" else "")
    clickText(copy("service.login.signIn"))
}

/** Signs in through the sign-in page and waits for the main shell. */
fun ComposeTestRule.signIn(standIn: ServiceStandIn, phone: String = PHONE) {
    enterLoginCode(standIn, phone)
    waitForText(copy("service.shell.history"))
    waitUntil(20_000) { serviceApp().service.viewModel.state.value.currentProfile != null }
}
