/*
 * Tabs of the shell, each pairing a string key with a test tag and an icon.
 */
package cn.pririvo.aitutor.navigation

import androidx.compose.ui.graphics.vector.ImageVector
import cn.pririvo.aitutor.ui.UiIcons

enum class ShellTab(val key: String, val tag: String, val icon: ImageVector) {
    CHAT("shell.tab.chat", "tab-chat", UiIcons.chat),
    REVIEW("shell.tab.review", "tab-review", UiIcons.review),
    MINE("shell.tab.mine", "tab-mine", UiIcons.mine),
}
