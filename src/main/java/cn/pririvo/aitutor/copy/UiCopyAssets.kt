/*
 * Exposes the UiCopy table to Compose through a static composition local, which fails loudly if
 * read without a provider. It also loads that table from the app's assets. loadUiCopy first reads
 * the whole asset as text and then parses it. A failure in either step is logged and yields
 * UiCopy.EMPTY, whose lookups never reach the onMissing passed here.
 */
package cn.pririvo.aitutor.copy

import android.content.res.AssetManager
import android.util.Log
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** 从 assets 读出来的 ui-copy.json；须在 TutorTheme 里提供。 */
val LocalUiCopy: ProvidableCompositionLocal<UiCopy> = staticCompositionLocalOf<UiCopy> {
    error("LocalUiCopy 未提供：在 TutorTheme(copy = …) 里提供")
}

private const val COPY_ASSET = "ui-copy.json"

/**
 * 读 `assets/ui-copy.json`。读不到或解析失败时
 * 记一条诊断，返回 [UiCopy.EMPTY]：总比白屏好。
 */
fun loadUiCopy(
    assets: AssetManager,
    onMissing: (String) -> Unit = { Log.w("UiCopy", "missing key: $it") },
): UiCopy {
    val json = try {
        // use closes the asset stream even when readText throws.
        assets.open(COPY_ASSET).bufferedReader().use { it.readText() }
    } catch (e: Exception) {
        Log.e("UiCopy", "读不到打包的 ui-copy.json，界面文案退化成可见占位符 ⟨key⟩", e)
        return UiCopy.EMPTY
    }

    return try {
        // Any parse failure, including a wrong schemaVersion or a missing strings object, falls
        // back to EMPTY below.
        UiCopy.parse(json, onMissing)
    } catch (e: Exception) {
        Log.e("UiCopy", "读不到打包的 ui-copy.json，界面文案退化成可见占位符 ⟨key⟩", e)
        UiCopy.EMPTY
    }
}
