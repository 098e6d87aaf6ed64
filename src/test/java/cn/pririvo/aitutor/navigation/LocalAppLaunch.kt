package cn.pririvo.aitutor.navigation

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.MainActivity
import cn.pririvo.aitutor.TutorApplication
import cn.pririvo.aitutor.skill.api.LearnerContext
import cn.pririvo.aitutor.skill.api.Stage
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.keystore.AndroidKeyStoreProvider
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

// Test helpers shared by the local app's page tests.

/** The application's graph, with the AndroidKeyStore stand-in registered as the harness does. */
internal fun localGraph(): AppGraph {
    AndroidKeyStoreProvider.install()
    return ApplicationProvider.getApplicationContext<TutorApplication>().graph
}

/** An active workspace, made as an imported one is (onboarding's own save stops on the emptied catalog literals). */
internal fun activeWorkspace(graph: AppGraph): String {
    val workspace = graph.records.createWorkspace(LearnerContext(Stage.SENIOR, 1, "数学", emptySet()))
    graph.profiles.registerImported(workspace)
    graph.profiles.switchWorkspace(workspace)
    return workspace
}

/**
 * The Compose test rule, with the pages' effects resumed on the main thread. The rule's own effect
 * dispatcher is unconfined, so an effect coming back from withContext(Dispatchers.IO) went on, and
 * recomposed and applied the page, on the IO thread while the test used the page on the main thread
 * (pages not refreshed, views touched from the wrong thread). The app's own dispatcher resumes them
 * on the main thread; this one posts them to the main looper, which each wait idles.
 */
internal fun appComposeRule(): ComposeTestRule = MainThreadEffects(createEmptyComposeRule())

private class MainThreadEffects(private val rule: ComposeTestRule) : ComposeTestRule by rule {
    init {
        fun Any.field(name: String): Any = generateSequence<Class<*>>(javaClass) { it.superclass }
            .first { type -> type.declaredFields.any { it.name == name } }.getDeclaredField(name).apply { isAccessible = true }.get(this)
        val interceptor = rule.field("environment").field("frameClock").field("frameDeferringInterceptor")
        interceptor.javaClass.getDeclaredField("parentDispatcher").apply { isAccessible = true }.set(interceptor, MainThread)
    }

    override fun waitUntil(timeoutMillis: Long, condition: () -> Boolean) =
        rule.waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** Runs a resumed effect at once on the main thread, as the rule did, and posts it there from any other. */
    private object MainThread : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            if (Looper.myLooper() == Looper.getMainLooper()) block.run() else Handler(Looper.getMainLooper()).post(block)
        }
    }
}

/** MainActivity started through the .LocalTutor launcher alias, or with [intent]. */
internal fun launchLocalApp(intent: Intent? = null): ActivityController<MainActivity> {
    resumeComposeMainDispatcher()
    val context = ApplicationProvider.getApplicationContext<TutorApplication>()
    val start = intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setComponent(ComponentName(context, "cn.pririvo.aitutor.LocalTutor"))
    return Robolectric.buildActivity(MainActivity::class.java, start).setup()
}

/**
 * Compose's main dispatcher (AndroidUiDispatcher.Main) is made once per JVM, but Robolectric empties
 * the main looper after each test. A test that ends while the dispatcher has a post queued loses that
 * post, and the dispatcher, still marked as scheduled, never posts again: the snapshot manager it runs
 * stops applying state written off the main thread (as the Compose rule's effects write it), so screens
 * keep stale state and the rule never gets idle. Each launch runs what a lost post would have run.
 */
private fun resumeComposeMainDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    (AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher) as Runnable).run()
}

/** Answers the document picker the page just opened with [uri], as the system picker would. */
internal fun answerPicker(activity: Activity, uri: Uri) {
    val shadow = shadowOf(activity)
    val request = checkNotNull(shadow.nextStartedActivityForResult) { "no picker was opened" }
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/** Opens the Mine tab's row [tag] once the page has loaded its values. */
internal fun ComposeTestRule.openMineRow(tag: String) {
    // Right after the launch the tab bar can be composed but not yet placed.
    waitUntil(10_000) { onAllNodes(hasTestTag("tab-mine")).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag("tab-mine").performClick()
    waitUntil(10_000) { onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag(tag).performScrollTo().performClick()
}

/** Clicks the button showing [text] once it is enabled (a page disables its buttons while an action runs). */
internal fun ComposeTestRule.clickWhenEnabled(text: String) {
    waitUntil(30_000) { onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasText(text) and isEnabled()).performScrollTo().performClick()
}

/**
 * Clicks the button showing [text] until it is gone: a page that starts its model round right after
 * showing the button disables it, and a click made in between is not taken.
 */
internal fun ComposeTestRule.clickUntilGone(text: String) {
    waitFor(hasText(text))
    waitUntil(30_000) {
        try {
            if (onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty()) onNode(hasText(text) and isEnabled()).performClick()
        } catch (_: AssertionError) {
            // Disabled again between the check and the click.
        }
        onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }
}

/** Waits until a node shows [text] (a part of its text). */
internal fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 30_000) = waitUntil(timeoutMillis) {
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}

/** Waits until a node matches [matcher]. */
internal fun ComposeTestRule.waitFor(matcher: SemanticsMatcher) =
    waitUntil(30_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
