package cn.pririvo.aitutor.history

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import cn.pririvo.aitutor.ui.UiIcons

/** 历史页复用的、不捕获外部状态的可组合内容。 */
object HistoryScreenSlots {
    /** 空内容。 */
    internal val emptyContent: @Composable () -> Unit = {}

    /** 搜索图标。 */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(historySearchIcon, null)
    }

    /** 确认图标。 */
    internal val checkIcon: @Composable () -> Unit = {
        Icon(UiIcons.check, null)
    }
}
