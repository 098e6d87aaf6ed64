/*
 * Requests a retry of one render on the IO dispatcher and returns the API's raw JSON reply.
 */
package cn.pririvo.aitutor.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

internal suspend fun retryRender(graph: ServiceGraph, render: RenderItem): JsonElement = withContext(Dispatchers.IO) {
    graph.api.retryRender(render.id)
}
