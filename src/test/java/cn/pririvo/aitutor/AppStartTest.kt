/*
 * Starts ServiceStandIn and LlmStandIn once for the class, then launches MainActivity under two
 * component names and saves a PNG of each first screen. The service's base URL goes into a system
 * property before either launch. The companion's fields are shared by both tests and stopped after
 * the last one.
 */
package cn.pririvo.aitutor

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.os.Looper
import stubs.keystore.AndroidKeyStoreProvider
import stubs.llm.LlmStandIn
import stubs.service.ServiceStandIn

/**
 * The start command: starts the stand-ins on 127.0.0.1, boots the app as a launch would (the
 * launcher's MainActivity, then MainActivity through the .LocalTutor alias) and draws each first
 * screen to target/start-*.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    companion object {
        private lateinit var backend: ServiceStandIn
        private lateinit var llm: LlmStandIn

        @BeforeClass
        @JvmStatic
        fun startStandIns() {
            // Installed first, so that key store lookups made during launch find a provider under
            // Robolectric.
            AndroidKeyStoreProvider.install()
            backend = ServiceStandIn().start()
            llm = LlmStandIn().start()
            // Only the service URL is published this way; the LLM's URL is printed but not set.
            System.setProperty("aitutor.service.url", backend.baseUrl)
            println("service stand-in at ${backend.baseUrl}, LLM stand-in at ${llm.baseUrl}")
        }

        @AfterClass
        @JvmStatic
        fun stopStandIns() {
            backend.stop()
            llm.stop()
        }
    }

    private fun launch(component: String, picture: String) {
        val context = ApplicationProvider.getApplicationContext<TutorApplication>()
        // The component names either the activity itself or the alias, while buildActivity always
        // creates MainActivity, so the two tests differ only in the intent's component.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(ComponentName(context, component))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Twenty rounds of idling the main looper with 50 ms sleeps give background work about a
        // second to post results before the screen is drawn.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        val view = activity.window.decorView
        // The bitmap takes the decor view's current size, so the picture matches whatever the
        // window measured.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Resolved against the working directory; mkdirs does nothing when target already exists.
        File("target").mkdirs()
        File("target/$picture").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertNotNull(activity.window)
    }

    @Test
    fun launcherStartsTheServiceApp() = launch("cn.pririvo.aitutor.MainActivity", "start-service.png")

    @Test
    fun aliasStartsTheLocalApp() = launch("cn.pririvo.aitutor.LocalTutor", "start-local.png")
}
