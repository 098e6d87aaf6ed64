package cn.pririvo.aitutor.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable

/** 跟随式 TopAppBar 的声明；action 是任意可组合内容。 */
@Immutable
data class ChromeSpec(
    val title: String?,
    val subtitle: String? = null,
    /** null → 不显示返回键；否则显示 ← 并执行。 */
    val onBack: (() -> Unit)? = null,
    /** 标题的选择器锚点。 */
    val titleTag: String? = null,
    val actions: @Composable RowScope.() -> Unit = {},
)
