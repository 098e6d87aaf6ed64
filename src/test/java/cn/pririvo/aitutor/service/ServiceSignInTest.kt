/*
 * Each test launches the app and checks the session it ends up with. At the device limit the user
 * picks a device to sign out. A wrong code leaves no session, and resuming after `standIn` expires
 * access tokens yields a new token. Signing out leaves nothing in the encrypted session store.
 */
package cn.pririvo.aitutor.service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** From the launcher's MainActivity against the stand-in: sign-in, a wrong code, renewal on resume, sign-out. */
class ServiceSignInTest : ServiceAppTest() {
    @Test
    fun signingInAtTheDeviceLimitSignsAChosenDeviceOut() {
        // Two other devices fill the account's device limit.
        listOf("device-a", "device-b").forEach { device ->
            val endpoint = TrustedEndpoint(standIn.baseUrl, debug = true)
            // Each other device signs in through its own ApiClient and in-memory session store,
            // apart from the app's stored session.
            val other = ApiClient(endpoint, UrlTransport(endpoint), MemorySessionStore())
            // Asks for a challenge for that device, then logs in with the last code `standIn`
            // issued for PHONE.
            other.login(other.challenge(PHONE, device, true).id, checkNotNull(standIn.lastCode(PHONE)), device)
        }
        launchServiceApp()
        compose.enterLoginCode(standIn)
        compose.waitForText(copy("service.login.lastLogin"), substring = true)
        // The stand-in labels a device by the end of its id.
        compose.clickText("device-a".takeLast(6), substring = true)
        compose.waitForText(copy("service.shell.history"))
        // A normal sign-in ends with the learning scope.
        assertEquals("learning", serviceApp().service.viewModel.state.value.session?.scope)
    }

    @Test
    fun aWrongCodeShowsTheInvalidCodeMessageAndNoSession() {
        launchServiceApp()
        compose.enterLoginCode(standIn, wrongCode = true)
        compose.waitForText(copy("service.error.invalidCode"))
        assertNull(serviceApp().service.viewModel.state.value.session)
    }

    @Test
    fun comingBackToTheFrontRenewsAnExpiredSession() {
        // A controller is needed to drive pause and resume.
        val activity = launchServiceAppController()
        compose.signIn(standIn)
        val before = checkNotNull(serviceApp().service.api.session()).accessToken
        standIn.expireAccessTokens()
        // Resuming is what brings renewal; the token is then compared with the one read before
        // expiry.
        activity.pause().resume()
        compose.waitUntil(20_000) { serviceApp().service.api.session()?.accessToken != before }
        // Renewal must not leave an error in the state.
        assertNull(serviceApp().service.viewModel.state.value.error)
    }

    @Test
    fun signingOutFromAccountAndSecurityForgetsTheSession() {
        launchServiceApp()
        compose.signIn(standIn)
        compose.clickText(copy("shell.tab.mine"))
        compose.clickText(copy("service.mine.security"))
        compose.clickText(copy("service.account.signOut"))
        compose.waitForText(copy("service.login.requestCode"))
        // A fresh EncryptedSessionStore over the app reads the persisted session, which must be
        // gone.
        assertNull(EncryptedSessionStore(serviceApp()).load())
    }
}
