package cn.pririvo.aitutor

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import cn.pririvo.aitutor.copy.LocalUiCopy
import cn.pririvo.aitutor.service.ServiceRoot

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taken from the application so the activity shares the single lazily built ServiceGraph
        // instead of creating its own.
        val service = (application as TutorApplication).service
        setContent {
            // Provides the UI text to the whole ServiceRoot tree, so anything that reads
            // LocalUiCopy gets service.uiCopy.
            CompositionLocalProvider(LocalUiCopy provides service.uiCopy) {
                ServiceRoot(service)
            }
        }
    }
}
