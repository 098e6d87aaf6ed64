package cn.pririvo.aitutor.navigation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 一页壳层请求的声明句柄（详情/设置等子页用）。
 * 页发布 spec 驱动：[spec] != null → 渲染此页 chrome；null → 渲染默认 chrome。
 */
class ChromeHost {
    /**
     * Backed by Compose state, so assigning it recomposes every reader of the chrome.
     */
    var spec: ChromeSpec? by mutableStateOf(null)
}
