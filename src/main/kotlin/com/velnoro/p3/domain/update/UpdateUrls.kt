package com.velnoro.p3.domain.update

object UpdateUrls {
    /** Host part of an `https://` URL, or null when there is none or it uses brackets or user info. */
    fun extractHost(url: String): String? {
        if (!url.startsWith("https://")) return null
        val afterScheme = url.removePrefix("https://")
        val host = afterScheme.substringBefore('/')
        if (host.isEmpty() || host.startsWith("[") || '@' in host) return null
        return host.substringBefore(':')
    }

    /**
     * Exact host match, so subdomains and hosts like cdn.example.org fail.
     */
    fun isDownloadHost(url: String): Boolean = extractHost(url) == "cdn.example"

    fun isReleaseUrl(url: String): Boolean =
        isDownloadHost(url) && url.startsWith("https://cdn.example/releases/")
}
