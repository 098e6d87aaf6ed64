/*
 * Makes a new asset from the page's original with the same fixed arguments as importPages,
 * ignoring the current selection.
 */
package cn.pririvo.aitutor.capture

import cn.pririvo.aitutor.AppGraph
import cn.pririvo.aitutor.core.recognition.PhotoPage
import cn.pririvo.aitutor.core.records.AssetRef

suspend fun transformOriginal(
    graph: AppGraph,
    workspace: String,
    page: PhotoPage,
): AssetRef = graph.photos.transform(workspace, page.original, 0.0f, 0.0f, 1.0f, 1.0f, 0)
