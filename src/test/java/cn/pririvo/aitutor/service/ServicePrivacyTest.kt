/*
 * Tests the privacy dialog reached from the mine tab's security page. `openVerifiedPrivacy` passes
 * step-up verification through `verifyManagement` before either request is made. One test asks for
 * a data export and follows its downloaded part into a share intent; the other closes the account
 * and signs back in to the read-only view. Both requests show as processing until a refresh in the
 * dialog reads them again. `awaitNotBusy` comes before clicks because buttons are disabled while
 * the view model has an action in flight.
 */
package cn.pririvo.aitutor.service

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import java.util.zip.ZipInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** From the launcher's MainActivity: privacy requests and the closed account. */
class ServicePrivacyTest : ServiceAppTest() {
    /** Opens the privacy dialog from the mine tab's security page and verifies from it. */
    private fun openVerifiedPrivacy() {
        compose.clickText(copy("shell.tab.mine"))
        compose.clickText(copy("service.mine.security"))
        compose.clickText(copy("service.account.privacyActions"))
        compose.waitForText(copy("service.privacy.verificationRequired"))
        // The dialog's verify button is disabled while the view model is busy.
        val verify = hasText(copy("service.account.verification")) and hasClickAction() and hasAnyAncestor(isDialog()) and isEnabled()
        // `waitForNode` advances the main looper on each check, so the dialog's load can finish
        // while its progress indicator animates.
        compose.waitForNode(verify)
        compose.onNode(verify).performClick()
        compose.verifyManagement(standIn)
        compose.waitForText(copy("service.privacy.submit"))
    }

    @Test
    fun anExportIsRequestedAndItsPartDownloadedAndShared() {
        val activity = launchServiceApp()
        compose.signIn(standIn)
        openVerifiedPrivacy()
        compose.clickText(copy("service.privacy.exportConsent"))
        compose.awaitNotBusy()
        compose.clickText(copy("service.privacy.submit"))
        // The status line joins the request type and its status with " · ".
        compose.waitForText("${copy("service.privacy.export")} · ${copy("service.privacy.processing")}")
        compose.awaitNotBusy()
        // The export part is offered only after a refresh reads the request again.
        compose.clickText(copy("service.privacy.refresh"))
        // Formats the download label of part 1, the first part.
        val download = uiCopy.format("service.privacy.downloadPart", "n" to "1")
        compose.waitForText(download)
        compose.clickText(download)
        // The share is started from the download's IO thread and reaches the activity through the main looper.
        compose.awaitOnMain { shadowOf(activity).peekNextStartedActivity() != null }
        // Takes the intent just peeked; it is a chooser whose EXTRA_INTENT holds the send intent.
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/zip", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Exactly one file must sit in cache/shared-exports, and the shared URI must end with its
        // name.
        val file = java.io.File(activity.cacheDir, "shared-exports").listFiles()!!.single()
        assertEquals(file.name, uri.lastPathSegment)
        val bytes = file.readBytes()
        // The shared file must match byte for byte the zip `standIn` holds for its one privacy
        // request.
        assertArrayEquals(synchronized(standIn.state()) { standIn.state().privacy.single().zip }, bytes)
        // Reads entry names until nextEntry returns null, which ends the sequence.
        val names = ZipInputStream(bytes.inputStream()).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }
        assertTrue("account.json" in names)
    }

    @Test
    fun aClosedAccountSignsInToTheReadOnlyView() {
        launchServiceApp()
        compose.signIn(standIn)
        openVerifiedPrivacy()
        // Closing the account needs its own delete consent before submitting.
        compose.clickText(copy("service.privacy.closeAccount"))
        compose.clickText(copy("service.privacy.deleteConsent"))
        compose.awaitNotBusy()
        compose.clickText(copy("service.privacy.submit"))
        // The closure is done at the list read after the one its request reloads the home with.
        compose.waitForText("${copy("service.privacy.closeAccount")} · ${copy("service.privacy.processing")}")
        compose.awaitNotBusy()
        compose.clickText(copy("service.privacy.refresh"))
        compose.waitForText(copy("service.privacy.actionCompleted"))
        val vm = serviceApp().service.viewModel
        // Closes the dialog with the first clickable close node, then enters a login code again.
        compose.onAllNodes(hasText(copy("service.common.close")) and hasClickAction()).onFirst().performClick()
        compose.enterLoginCode(standIn)
        compose.waitForText(copy("service.closed.title"))
        // The new session carries the closed_readonly scope.
        assertEquals("closed_readonly", vm.state.value.session?.scope)
        compose.waitForText(copy("service.closed.noOrders"))
        compose.waitForText(copy("service.closed.noRefunds"))
        compose.waitForText(copy("service.closed.noInvoices"))
        // The read-only wallet shows zero points.
        compose.waitForText(uiCopy.format("service.wallet.points", "points" to "0"))
    }
}
