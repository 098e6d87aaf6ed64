/*
 * Streams server events for an API request into a callback that returns Boolean.
 */
package cn.pririvo.aitutor.service

import java.net.MalformedURLException
import java.net.ProtocolException

interface SseTransport {
    @Throws(MalformedURLException::class, ProtocolException::class)
    suspend fun stream(request: ApiRequest, onEvent: (ServerEvent) -> Boolean)
}
