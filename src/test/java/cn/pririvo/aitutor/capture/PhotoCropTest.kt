/*
 * Checks photo import and crop-and-turn without the app's own application class. A StudyRepository
 * and an AssetStore share one temporary directory, with PhotoImport and CaptureController built on
 * top of them. The first test runs TransformTask on an imported page, swaps the result in with
 * replace and decodes both assets. The second checks that a non-image, a batch of nine and an
 * inverted crop region are each refused with IllegalArgumentException.
 */
package cn.pririvo.aitutor.capture

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import cn.pririvo.aitutor.core.recognition.CapturePurpose
import cn.pririvo.aitutor.core.records.AssetStore
import cn.pririvo.aitutor.core.records.StudyRepository
import cn.pririvo.aitutor.skill.api.LearnerContext
import cn.pririvo.aitutor.skill.api.Stage
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * A plain Application replaces the app's own, so only the objects built below take part.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoCropTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit builds a new test instance for each test, so each test gets its own directory and
     * workspace.
     */
    private val root = Files.createTempDirectory("capture")
    private val records = StudyRepository(root)
    private val assets = AssetStore(root)
    private val photos = PhotoImport(context, assets)
    private val workspace = records.createWorkspace(LearnerContext(Stage.SENIOR, 1, "数学", emptySet()))

    // A 60×20 picture, red on its left half and blue on its right, as the album hands it over.
    private fun pickedImage(): Uri {
        val bitmap = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888)
        // Columns 0 to 29 are red and 30 to 59 blue, so a left-half crop should hold only red.
        for (x in 0 until 60) for (y in 0 until 20) bitmap.setPixel(x, y, if (x < 30) Color.RED else Color.BLUE)
        val file = File(context.cacheDir, "picked.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun albumPickIsCroppedAndRotatedIntoANewAsset() {
        val controller = CaptureController(workspace, CapturePurpose.QUESTION, records, photos)
        controller.import(listOf(pickedImage()))
        val page = controller.pages().single()
        // The left half, turned a quarter: 30×20 becomes 20×30, all red.
        val cropped = TransformTask(photos, workspace, page.selected, CropRegion(0f, 0f, 0.5f, 1f), 1)()
        // replace swaps only page 0's selected asset, and the original stays as it was.
        controller.replace(0, cropped)

        val replaced = controller.pages().single()
        assertEquals(page.original, replaced.original)
        assertEquals(cropped, replaced.selected)
        // The result is a new asset, not an overwrite of the selected one.
        assertNotEquals(page.selected.id, cropped.id)
        assertEquals("image/png", cropped.mimeType)
        val bitmap = assets.open(workspace, cropped.id).use { BitmapFactory.decodeStream(it) }
        assertEquals(20, bitmap.width)
        assertEquals(30, bitmap.height)
        // Pixel (10,15) lies inside the 20×30 result; blue here would mean the wrong half was
        // kept.
        assertEquals(Color.RED, bitmap.getPixel(10, 15))
        // The original keeps its bytes and size.
        assertEquals(60, assets.open(workspace, page.original.id).use { BitmapFactory.decodeStream(it) }.width)
    }

    @Test
    fun importAndCropRefuseWhatTheyCannotUse() {
        val controller = CaptureController(workspace, CapturePurpose.ANSWER, records, photos)
        // A text file is refused as a photo.
        val text = File(context.cacheDir, "note.txt").apply { writeText("不是图片") }
        assertThrows(IllegalArgumentException::class.java) { controller.import(listOf(Uri.fromFile(text))) }
        // More than eight pages in one draft are refused before anything is imported.
        assertThrows(IllegalArgumentException::class.java) { controller.import(List(9) { pickedImage() }) }
        // Neither refused call left a page behind.
        assertEquals(emptyList<Any>(), controller.pages())
        val asset = photos.import(workspace, pickedImage())
        // A region whose first bound, 0.6, lies past its third, 0.4, is refused.
        assertThrows(IllegalArgumentException::class.java) { photos.transform(workspace, asset, 0.6f, 0f, 0.4f, 1f, 0) }
    }
}
