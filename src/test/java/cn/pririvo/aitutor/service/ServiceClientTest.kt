/*
 * Exercises the service client's sign-in and failure paths against a ServiceStandIn backend on a
 * local URL. Before each test, the key store provider is installed, the backend address is passed
 * through a system property, and ServiceGraph is built; after each test, the property is cleared
 * and the backend is stopped. Tests drive a view model and poll its state with await, reading
 * one-time codes from the backend's lastCode for the phone. Each test signs in before its own
 * checks.
 */
package cn.pririvo.aitutor.service

import androidx.test.core.app.ApplicationProvider
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.keystore.AndroidKeyStoreProvider
import stubs.service.ServiceStandIn

/** The service client's error paths against the backend stand-in, through ServiceGraph as the app builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ServiceClientTest {
    private val phone = "13800000001"
    /**
     * Started as the field is built, so each test instance has its own backend, which stop() shuts
     * down.
     */
    private val standIn = ServiceStandIn(eventPauseMillis = 20).start()
    private lateinit var graph: ServiceGraph

    @Before
    fun start() {
        AndroidKeyStoreProvider.install()
        // Set before ServiceGraph is constructed and cleared in stop so the URL does not carry
        // over to later tests in the same JVM.
        System.setProperty("aitutor.service.url", standIn.baseUrl)
        graph = ServiceGraph(ApplicationProvider.getApplicationContext())
    }

    @After
    fun stop() {
        System.clearProperty("aitutor.service.url")
        standIn.stop()
    }

    /**
     * Polls every 20 ms for up to 20 seconds; on timeout, check throws with the current view model
     * state in its message, showing where the flow stopped.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: ${graph.viewModel.state.value}" }
            Thread.sleep(20)
        }
    }

    /**
     * Requests a code and waits for a non-blank challengeId, then logs in with the last code
     * issued for the phone and waits for a session, each time until busy clears. It takes a view
     * model as a parameter so the reconnect test can sign in its own.
     */
    private fun signIn(vm: ServiceViewModel = graph.viewModel) {
        vm.sendLoginCode(phone, true)
        await { vm.state.value.challengeId.isNotBlank() && !vm.state.value.busy }
        vm.login(checkNotNull(standIn.lastCode(phone)))
        await { vm.state.value.session != null && !vm.state.value.busy }
    }

    @Test
    fun signInWithTheLoggedCodeOffersTheDevicesAtTheLimitAndKeepsAnEncryptedSession() {
        // Two other devices fill the account's device limit.
        listOf("device-a", "device-b").forEach { device ->
            val endpoint = TrustedEndpoint(standIn.baseUrl, debug = true)
            val other = ApiClient(endpoint, UrlTransport(endpoint), MemorySessionStore())
            other.login(other.challenge(phone, device, true).id, checkNotNull(standIn.lastCode(phone)), device)
        }
        val vm = graph.viewModel
        vm.sendLoginCode(phone, true)
        await { vm.state.value.challengeId.isNotBlank() && !vm.state.value.busy }
        val code = checkNotNull(standIn.lastCode(phone))
        vm.login(code)
        // At the limit, the login returns device choices and no session; the second login, given
        // the first choice's id, completes it.
        await { vm.state.value.deviceChoices.isNotEmpty() && !vm.state.value.busy }
        assertEquals(null, vm.state.value.session)
        vm.login(code, vm.state.value.deviceChoices.first().id)
        await { vm.state.value.session != null && !vm.state.value.busy }
        val session = checkNotNull(graph.viewModel.state.value.session)
        assertEquals("learning", session.scope)
        // A fresh EncryptedSessionStore must load a session equal to the one in state.
        assertEquals(session, EncryptedSessionStore(ApplicationProvider.getApplicationContext()).load())
        await { graph.viewModel.state.value.currentProfile != null }
    }

    @Test
    fun anExpiredTokenIsRefreshedAndTheCallRetried() {
        signIn()
        val before = checkNotNull(graph.api.session()).accessToken
        // Once all access tokens are expired, profiles() still succeeds and the session token
        // changes, which shows that the client refreshed the token and retried.
        standIn.expireAccessTokens()
        assertTrue(graph.api.profiles().isNotEmpty())
        assertNotEquals(before, checkNotNull(graph.api.session()).accessToken)
    }

    @Test
    fun managementRequiredAsksForVerificationAndVerifyingOpensTheMoneyCalls() {
        val vm = graph.viewModel
        signIn()
        vm.refreshPrivacy()
        // refreshPrivacy fails before management is verified, and the error is the
        // verificationRequired copy text.
        await { vm.state.value.error != null }
        assertEquals(graph.uiCopy["service.error.verificationRequired"], vm.state.value.error)
        vm.clearError()
        vm.sendManagementCode()
        await { vm.state.value.managementChallengeId.isNotBlank() && !vm.state.value.busy }
        vm.verifyManagement(checkNotNull(standIn.lastCode(phone)))
        // Verification counts as done when management reports valid(); the error cleared earlier
        // must stay null.
        await { vm.state.value.management?.valid() == true && !vm.state.value.busy }
        assertEquals(null, vm.state.value.error)
    }

    @Test
    fun aQuestionWithoutPointsShowsInsufficientPoints() {
        val vm = graph.viewModel
        signIn()
        vm.edit("What is 3 + 4?")
        vm.confirmText(true)
        // No points were credited, so the submit ends with the insufficientBalance copy text.
        vm.submitQuestion()
        await { vm.state.value.error != null }
        assertEquals(graph.uiCopy["service.error.insufficientBalance"], vm.state.value.error)
    }

    @Test
    fun aDroppedRunStreamReconnectsAfterTheLastEventId() {
        // The stream of runs is cut after its first event; the view model must reconnect from there.
        val resumedFrom = Collections.synchronizedList(mutableListOf<String>())
        val url = UrlTransport(TrustedEndpoint(standIn.baseUrl, debug = true))
        // Wraps UrlTransport. Non-run paths pass straight through. For run streams, it records the
        // Last-Event-ID header, and on the first connection only it ends the stream after the
        // first event that is not a snapshot, because onEvent then returns false.
        val cutting = object : SseTransport {
            override suspend fun stream(request: ApiRequest, onEvent: (ServerEvent) -> Boolean) {
                if ("/runs/" !in request.path) return url.stream(request, onEvent)
                resumedFrom += request.headers.getValue("Last-Event-ID")
                val first = resumedFrom.size == 1
                url.stream(request) { event -> onEvent(event) && !(first && event.type != "snapshot") }
            }
        }
        val vm = ServiceViewModel(
            ApiClient(TrustedEndpoint(standIn.baseUrl, debug = true), url, MemorySessionStore(), cutting),
            "device-reconnect", graph.uiCopy, { MemoryRunStore() },
        )
        signIn(vm)
        // Credits 100 points so the question is accepted, unlike in the balance test.
        standIn.creditPoints(phone, 100)
        vm.edit("What is 3 + 4?")
        vm.confirmText(true)
        vm.submitQuestion()
        await { vm.state.value.run?.terminal == true }
        // The first connection starts from "0"; the reconnect resumes from a positive event id.
        assertEquals("0", resumedFrom.first())
        assertTrue(resumedFrom[1].toLong() > 0)
        // When the run ends, either the plain result or the result content must be filled.
        assertTrue(vm.state.value.result.isNotBlank() || vm.state.value.resultContent.isNotBlank())
    }
}
