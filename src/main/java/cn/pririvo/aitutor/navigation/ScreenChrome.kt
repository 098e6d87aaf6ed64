/*
 * Lets a screen publish its top-bar title, subtitle, back action and actions to the ChromeHost
 * from LocalChromeHost, plus pure helpers that turn the published ChromeSpec into what the bar
 * shows. ScreenChrome writes its spec to the host after each successful composition and clears it
 * on disposal only while it is still the current spec, so a newer screen's spec survives.
 */
package cn.pririvo.aitutor.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf

internal val LocalChromeHost = staticCompositionLocalOf<ChromeHost?> { null }

/**
 * With no spec the fallback is used; a spec's title wins even when it is null.
 */
internal fun chromeTitle(spec: ChromeSpec?, fallback: String): String? =
    if (spec == null) fallback else spec.title

/**
 * In compact mode the subtitle is never shown.
 */
internal fun chromeSubtitle(spec: ChromeSpec?, compact: Boolean): String? =
    if (compact) null else spec?.subtitle

internal fun chromeBack(spec: ChromeSpec?): (() -> Unit)? = spec?.onBack

internal fun compactChromeTitle(spec: ChromeSpec?): String? = spec?.title

/**
 * With no spec the bar depends on the shell's actions; otherwise it needs a title.
 */
internal fun compactBarVisible(spec: ChromeSpec?, shellActions: Boolean): Boolean =
    if (spec == null) shellActions else spec.title != null

@Composable
internal fun ScreenChrome(
    title: String? = null,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    titleTag: String? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Without a host, nothing is published.
    val host = LocalChromeHost.current ?: return
    val currentActions by rememberUpdatedState(actions)
    val currentOnBack by rememberUpdatedState(onBack)
    // Only whether a back action exists is keyed, so a new lambda on each recomposition does not
    // rebuild the spec.
    val hasBack = onBack != null
    // The spec is only rebuilt when its visible shape changes; callbacks are read through the updated states.
    val chrome = remember(title, subtitle, hasBack, titleTag) {
        ChromeSpec(
            title,
            subtitle,
            if (hasBack) {
                { currentOnBack?.invoke() }
            } else {
                null
            },
            titleTag,
        ) { currentActions() }
    }
    SideEffect { host.spec = chrome }
    DisposableEffect(host, chrome) {
        onDispose { if (host.spec === chrome) host.spec = null }
    }
}
