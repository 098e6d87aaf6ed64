/*
 * Wraps content in one theme that provides the given UiCopy through LocalUiCopy and a Material 3
 * colour scheme built from the app's colour resources. A single dark flag picks each resource and,
 * through a side effect, sets the status-bar icon style on the hosting activity's window.
 */
package cn.pririvo.aitutor.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.core.view.WindowCompat
import cn.pririvo.aitutor.R
import cn.pririvo.aitutor.copy.LocalUiCopy
import cn.pririvo.aitutor.copy.UiCopy

/**
 * darkTheme defaults to the system setting, and the palette and the status-bar icons both follow
 * the same flag.
 */
@Composable
fun TutorTheme(
    copy: UiCopy,
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val view = LocalView.current
    // Status bar icons are dark on the light theme and light on the dark theme.
    SideEffect {
        // SideEffect runs after each successful composition, so the flag is applied again whenever
        // darkTheme changes. A null activity or window leaves the window as it is.
        val activity = view.context.findActivity()
        activity?.window?.let { window ->
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
        }
    }
    // The copy is provided outside MaterialTheme so content sees both the copy and the scheme.
    CompositionLocalProvider(LocalUiCopy provides copy) {
        // The stock scheme keeps every role not overridden below, such as secondary, tertiary and
        // error.
        val base = if (darkTheme) darkColorScheme() else lightColorScheme()
        // Some roles share a resource: primary with surfaceTint, both container pairs, background
        // with surface, Low with surfaceContainer, and High with Highest.
        val scheme = base.copy(
            primary = colorResource(if (darkTheme) R.color.chat_primary_dark else R.color.chat_primary),
            onPrimary = colorResource(if (darkTheme) R.color.chat_on_primary_dark else R.color.chat_on_primary),
            primaryContainer = colorResource(if (darkTheme) R.color.chat_container_dark else R.color.chat_container),
            onPrimaryContainer = colorResource(if (darkTheme) R.color.chat_on_container_dark else R.color.chat_on_container),
            secondaryContainer = colorResource(if (darkTheme) R.color.chat_container_dark else R.color.chat_container),
            onSecondaryContainer = colorResource(if (darkTheme) R.color.chat_on_container_dark else R.color.chat_on_container),
            background = colorResource(if (darkTheme) R.color.chat_paper_dark else R.color.chat_paper),
            surface = colorResource(if (darkTheme) R.color.chat_paper_dark else R.color.chat_paper),
            surfaceTint = colorResource(if (darkTheme) R.color.chat_primary_dark else R.color.chat_primary),
            outline = colorResource(if (darkTheme) R.color.chat_outline_dark else R.color.chat_outline),
            surfaceContainerLow = colorResource(if (darkTheme) R.color.chat_surface_low_dark else R.color.chat_surface_low),
            surfaceContainer = colorResource(if (darkTheme) R.color.chat_surface_low_dark else R.color.chat_surface_low),
            surfaceContainerHigh = colorResource(if (darkTheme) R.color.chat_surface_high_dark else R.color.chat_surface_high),
            surfaceContainerHighest = colorResource(if (darkTheme) R.color.chat_surface_high_dark else R.color.chat_surface_high)
        )
        MaterialTheme(colorScheme = scheme) {
            content()
        }
    }
}

/**
 * Activity is itself a ContextWrapper, so the test sits inside the loop. An Activity returns
 * itself on the first pass. An Application context unwraps to a non-wrapper base context and
 * yields null.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
