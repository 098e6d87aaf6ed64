/*
 * Loads a page's data off the main thread and exposes it as Compose state that starts as Loading
 * and becomes Ready or Failed. rememberPageData runs the read through readPageData inside a
 * LaunchedEffect keyed like its remembered state, and PageDataPlaceholder draws the non-Ready
 * states.
 */
package cn.pririvo.aitutor.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import cn.pririvo.aitutor.copy.LocalUiCopy

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The blocking read runs on the IO dispatcher, so the main thread is not held while it works.
 */
internal suspend fun <T> readPageData(read: () -> T): T = withContext(Dispatchers.IO) { read() }

// Reloads whenever any of the keys change; a failed read yields PageData.Failed.
@Composable
internal fun <T> rememberPageData(
    vararg keys: Any?,
    read: () -> T,
): State<PageData<T>> {
    // Keyed the same as the effect, so a key change starts again from Loading instead of showing
    // the old result.
    val page = remember(*keys) { mutableStateOf<PageData<T>>(PageData.Loading) }
    LaunchedEffect(*keys) {
        page.value = try {
            PageData.Ready(readPageData(read))
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a key change or leaving composition stops the old
            // read rather than storing Failed.
            throw error
        } catch (_: Exception) {
            PageData.Failed
        }
    }
    return page
}

@Composable
internal fun PageDataPlaceholder(state: PageData<*>) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Any state other than Failed gets the spinner.
        if (state == PageData.Failed) {
            Text(
                LocalUiCopy.current.get("chat.error.generic"),
                Modifier.testTag("page-load-error"),
            )
        } else {
            CircularProgressIndicator(Modifier.testTag("page-loading"))
        }
    }
}
