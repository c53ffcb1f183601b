/*
 * Splits an http or https URL string into a lowercased host, non-blank path segments and a decoded
 * query map, and returns null for any other scheme or a bad host. The fragment is dropped before
 * splitting. toHttpsUrl rebuilds an https URL from host and path only, so the query, port and
 * original scheme are lost.
 */
package com.velnoro.platform.search.permalink

import io.ktor.http.decodeURLQueryComponent

data class ParsedUrl(
    val host: String,
    val pathSegments: List<String>,
    val query: Map<String, String>,
    val raw: String,
) {
    fun toHttpsUrl(): String {
        val path = pathSegments.joinToString(separator = "/", prefix = "/")
        return "https://$host$path"
    }

    companion object {
        /**
         * Only lowercase letters, digits, dots and hyphens pass, checked after lowercasing, so a
         * host with brackets or underscores is rejected.
         */
        private val hostPattern = Regex("[a-z0-9.-]+")

        fun parse(input: String): ParsedUrl? {
            val raw = input.trim()
            if (!raw.startsWith("http://", ignoreCase = true) &&
                !raw.startsWith("https://", ignoreCase = true)
            ) {
                return null
            }
            val withoutScheme = raw.substringAfter("://", missingDelimiterValue = "")
            if (withoutScheme.isEmpty()) {
                return null
            }
            val beforeFragment = withoutScheme.substringBefore("#")
            // The host ends at the first "/" or "?". A port is cut next, and userinfo containing
            // "@" is rejected.
            val hostPort = beforeFragment.substringBefore("/").substringBefore("?")
            val host = hostPort.substringBefore(":").lowercase()
            if (host.isEmpty() || '@' in hostPort || !hostPattern.matches(host)) {
                return null
            }
            // hostPort is a prefix of beforeFragment, so this yields the remainder, e.g.
            // "a.com:8080/x?y=1" gives "/x?y=1".
            val afterAuthority = beforeFragment.substringAfter(hostPort, missingDelimiterValue = "")
            val pathAndQuery = afterAuthority.substringBefore("?")
            val queryString = afterAuthority.substringAfter("?", missingDelimiterValue = "")
            // Empty segments from doubled slashes are dropped, e.g. "//a//b/" becomes [a, b].
            val pathSegments =
                pathAndQuery
                    .trim('/')
                    .split('/')
                    .filter { it.isNotBlank() }
            val query = linkedMapOf<String, String>()
            queryString
                .takeIf { it.isNotEmpty() }
                ?.split('&')
                ?.forEach { part ->
                    if (part.isBlank()) return@forEach
                    // A part without "=" gets an empty value, and a repeated key keeps its last
                    // value in its first position.
                    val key = part.substringBefore('=').decodeURLQueryComponent()
                    val value = part.substringAfter('=', missingDelimiterValue = "").decodeURLQueryComponent()
                    if (key.isNotEmpty()) {
                        query[key] = value
                    }
                }
            return ParsedUrl(
                host = host,
                pathSegments = pathSegments,
                query = query,
                raw = raw,
            )
        }
    }
}
