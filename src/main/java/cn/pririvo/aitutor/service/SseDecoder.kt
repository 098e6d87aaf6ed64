/*
 * Parses server-sent events line by line, gathering id, event name and data, and emits one
 * ServerEvent per blank line. Reading stops when the callback returns false, and a line or event
 * over 16M characters throws.
 */
package cn.pririvo.aitutor.service

import java.io.BufferedReader
import java.io.Reader

object SseDecoder {
    private const val MAX_EVENT_CHARS = 16 * 1024 * 1024
    fun read(
        reader: Reader,
        onEvent: (ServerEvent) -> Boolean,
    ) {
        val input = reader as? BufferedReader ?: BufferedReader(reader)
        var name = "message"
        var id = 0L
        val data = StringBuilder()
        while (true) {
            val line = input.readLine() ?: break
            require(line.length <= MAX_EVENT_CHARS) { "SSE_LINE_TOO_LARGE" }
            when {
                line.isEmpty() -> {
                    // The trailing newline is dropped, so data lines "a" and "b" give "a\nb". A
                    // block without data emits nothing but still resets the fields.
                    if (data.isNotEmpty() && !onEvent(ServerEvent(id, name, data.substring(0, data.length - 1)))) return
                    name = "message"
                    id = 0L
                    data.setLength(0)
                }

                line.startsWith(":") -> Unit
                else -> {
                    val separator = line.indexOf(':')
                    val field = if (separator < 0) line else line.substring(0, separator)
                    // A line without a colon is a field with an empty value, and one space after
                    // the colon is stripped.
                    val value = if (separator < 0) "" else line.substring(separator + 1).removePrefix(" ")
                    when (field) {
                        "id" -> id = value.toLongOrNull()?.takeIf { it >= 0 } ?: id
                        "event" -> name = value
                        "data" -> {
                            // The check counts the newline appended below.
                            require(data.length + value.length + 1 <= MAX_EVENT_CHARS) { "SSE_EVENT_TOO_LARGE" }
                            data.append(value).append('\n')
                        }
                    }
                }
            }
        }
    }
}
