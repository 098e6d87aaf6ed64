package cn.pririvo.aitutor

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import cn.pririvo.aitutor.copy.LocalUiCopy
import cn.pririvo.aitutor.navigation.ShellTab
import cn.pririvo.aitutor.navigation.TutorNavigation
import cn.pririvo.aitutor.review.EXTRA_OPEN_TAB
import cn.pririvo.aitutor.service.ServiceRoot

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taken from the application so the activity shares the single lazily built ServiceGraph
        // instead of creating its own.
        val service = (application as TutorApplication).service
        // The local app opens on the tab the intent names (the review reminder sends REVIEW), or on
        // CHAT when started through the .LocalTutor launcher alias.
        val localTab = intent.getStringExtra(EXTRA_OPEN_TAB)?.let { name -> ShellTab.entries.firstOrNull { it.name == name } }
            ?: ShellTab.CHAT.takeIf { intent.component?.className == "$packageName.LocalTutor" }
        setContent {
            if (localTab != null) TutorNavigation((application as TutorApplication).graph, localTab)
            else
            // Provides the UI text to the whole ServiceRoot tree, so anything that reads
            // LocalUiCopy gets service.uiCopy.
            CompositionLocalProvider(LocalUiCopy provides service.uiCopy) {
                ServiceRoot(service)
            }
        }
    }
}
