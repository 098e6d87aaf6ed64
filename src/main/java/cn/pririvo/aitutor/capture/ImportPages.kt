/*
 * Imports picked images in order and gives each page a transform with fixed arguments and its list
 * position as its index.
 */
package cn.pririvo.aitutor.capture

import android.net.Uri
import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.recognition.PhotoPage

suspend fun importPages(uris: List<Uri>, graph: AppGraph, workspace: String): List<PhotoPage> {
    // More than eight URIs throws before any import.
    require(uris.size <= 8)
    return uris.mapIndexed { index, uri ->
        val imported = graph.photos.import(workspace, uri)
        PhotoPage(imported, graph.photos.transform(workspace, imported, 0f, 0f, 1f, 1f, 0), index)
    }
}
