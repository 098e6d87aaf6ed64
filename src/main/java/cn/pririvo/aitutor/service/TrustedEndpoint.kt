/*
 * Validates a service base URL at construction and exposes it without trailing slashes, throwing
 * IllegalArgumentException when rejected.
 */
package cn.pririvo.aitutor.service

import java.net.URI

class TrustedEndpoint(value: String, debug: Boolean) {
    val base: String = run {
        val uri = URI(value)
        val host = uri.host?.removeSurrounding("[", "]")
        // Rejects a missing host, user info, query, fragment or any path beyond a lone slash.
        if (host == null || uri.userInfo != null || uri.rawQuery != null || uri.fragment != null || !(uri.path.isNullOrEmpty() || uri.path == "/")) throw IllegalArgumentException("INVALID_SERVICE_ENDPOINT")
        if (uri.port != -1 && (uri.port < 1 || uri.port > 65535)) throw IllegalArgumentException("INVALID_SERVICE_ENDPOINT")
        // Plain http is only accepted for loopback hosts in debug builds.
        if (uri.scheme != "https" && (!debug || uri.scheme != "http" || host !in setOf("127.0.0.1", "localhost", "::1"))) {
            throw IllegalArgumentException("SERVICE_HTTPS_REQUIRED")
        }
        value.trimEnd('/')
    }
}
