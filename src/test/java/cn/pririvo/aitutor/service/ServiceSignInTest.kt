package cn.pririvo.aitutor.service

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** S1 from the launcher's MainActivity: sign-in through the sign-in page against the stand-in. */
@RunWith(AndroidJUnit4::class)
class ServiceSignInTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val standIn = startServiceStandIn()

    @After
    fun stop() = stopServiceStandIn(standIn)

    @Test
    fun signingInAtTheDeviceLimitSignsAChosenDeviceOut() {
        // Two other devices fill the account's device limit.
        listOf("device-a", "device-b").forEach { device ->
            val endpoint = TrustedEndpoint(standIn.baseUrl, debug = true)
            val other = ApiClient(endpoint, UrlTransport(endpoint), MemorySessionStore())
            other.login(other.challenge(PHONE, device, true).id, checkNotNull(standIn.lastCode(PHONE)), device)
        }
        launchServiceApp()
        compose.enterLoginCode(standIn)
        compose.waitForText(copy("service.login.lastLogin"), substring = true)
        compose.clickText("ice-a", substring = true)
        compose.waitForText(copy("service.shell.history"))
        assertEquals("learning", serviceApp().service.viewModel.state.value.session?.scope)
    }
}
