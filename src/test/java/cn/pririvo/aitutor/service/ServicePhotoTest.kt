package cn.pririvo.aitutor.service

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * From the launcher's MainActivity: a photo picked from the album, cropped, uploaded, recognized
 * and confirmed into the question queue. Bitmaps are decoded and drawn, so graphics are native; a
 * focused text field then never lets Compose idle (its cursor keeps drawing), so this test signs in
 * through the view model, as the sign-in page does, and types nothing.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServicePhotoTest : ServiceAppTest() {
    private val vm get() = serviceApp().service.viewModel

    @Test
    fun aPickedPhotoIsUploadedRecognizedAndConfirmedIntoTheQuestionQueue() {
        val activity = launchServiceApp()
        vm.sendLoginCode(PHONE, true)
        compose.waitUntil(20_000) { vm.state.value.challengeId.isNotBlank() && !vm.state.value.busy }
        vm.login(checkNotNull(standIn.lastCode(PHONE)))
        compose.waitForText(copy("service.shell.history"))
        standIn.creditPoints(PHONE, 100)
        val picture = File(activity.cacheDir, "question.png")
        picture.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.clickText(copy("service.learning.photo"))
        compose.clickText(copy("service.photo.pickPhoto"))
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        compose.clickText(copy("service.photo.confirm"))
        compose.waitForText(copy("service.learning.recognitionTitle"))
        // The recognition is built from the uploaded picture: its type and pixel size.
        val recognized = checkNotNull(vm.state.value.recognition).text
        assertTrue(recognized, recognized.contains("image/png, 40x30 pixels"))
        compose.clickText(copy("service.learning.recognitionConfirm"))
        compose.waitForText(copy("service.learning.queueCreated"))
        assertEquals(listOf(recognized), vm.state.value.queue.map { it.text })
        assertEquals(recognized, vm.state.value.question)
    }
}
