/*
 * Loads the UI copy shipped in the app's assets under Robolectric and checks that every key in
 * CopyKeys.all resolves without the loader reporting any key missing.
 */
package cn.pririvo.aitutor.copy

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UiCopyAssetTest {
    @Test
    fun shippedCopyHasEveryKey() {
        val missing = mutableListOf<String>()
        val copy = loadUiCopy(ApplicationProvider.getApplicationContext<Application>().assets) { missing += it }
        assertTrue(copy.size >= CopyKeys.all.size)
        // Looking each key up is what fires the missing-key callback; the looked-up values are
        // discarded.
        CopyKeys.all.forEach { copy[it] }
        assertEquals(emptyList<String>(), missing)
    }
}
