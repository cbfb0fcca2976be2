/*
 * Allows only http URLs to the listed hosts on port 18889, without user info, query, fragment or a
 * path past '/'.
 */
package com.calrorex.npcmonitortest.license

import java.net.URI

object ResetEndpointPolicy {
    /**
     * Malformed strings make URI throw, so the result is false.
     */
    fun allowed(value: String): Boolean = runCatching {
        val uri = URI(value)
        uri.scheme == "http" &&
            uri.host in setOf("127.0.0.1", "localhost", "10.0.2.2") &&
            uri.port == 18889 && uri.userInfo == null && uri.query == null &&
            uri.fragment == null && (uri.path.isNullOrEmpty() || uri.path == "/")
    }.getOrDefault(false)
}
