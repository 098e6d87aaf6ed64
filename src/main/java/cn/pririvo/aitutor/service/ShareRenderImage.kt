/*
 * Exports a render's image, exposes the file through a FileProvider content URI and opens a share
 * chooser for it. busy is held for the whole attempt and cleared in finally. error is cleared
 * first and gets a message on any failure.
 */
package cn.pririvo.aitutor.service

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider

import cn.pririvo.aitutor.copy.UiCopy

internal suspend fun shareRenderImage(
    context: Context,
    copy: UiCopy,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    graph: ServiceGraph,
    render: RenderItem,
) {
    busy.value = true
    error.value = null
    try {
        val file = exportRenderImage(graph, render, context)
        // getUriForFile throws unless this authority matches a declared FileProvider, and the
        // catch below then reports the failure.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Setting clipData lets the read-permission grant reach the app picked in the chooser.
            clipData = ClipData.newRawUri(copy.get("service.history.imageTitle"), uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, copy.get("service.history.shareChooser")))
    } catch (e: Exception) {
        error.value = serviceErrorMessage(copy, e, copy.get("service.history.imageUnavailable"))
    } finally {
        busy.value = false
    }
}
