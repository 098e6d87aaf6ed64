/*
 * Downloads a render's image on the IO dispatcher, accepts it only if both the declared MIME type
 * and the PNG signature match, and writes the bytes to a new file under the app cache. It returns
 * that file; a rejected download throws IllegalArgumentException.
 */
package cn.pririvo.aitutor.service

import android.content.Context

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportRenderImage(graph: ServiceGraph, render: RenderItem, context: Context): File {
    return withContext(Dispatchers.IO) {
        val response = graph.api.download("/renders/${render.id.encode()}/image")
        // Accept only a real PNG: declared type and the 8-byte PNG signature must both match.
        require(
            response.mime == "image/png" &&
                response.bytes.take(8).toByteArray().contentEquals(
                    byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A),
                )
        ) { "INVALID_RENDER_IMAGE" }
        // This is reached only after the check passes, so a rejected image leaves no file.
        // createTempFile picks a unique name for each export.
        val dir = File(context.cacheDir, "shared-exports").apply { mkdirs() }
        File.createTempFile("lesson-", ".png", dir).apply { writeBytes(response.bytes) }
    }
}
