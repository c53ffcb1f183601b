/*
 * Picks a media base URL, preferring a configured value over the per-environment default, and
 * joins relative paths onto it while passing absolute http(s) paths through. Slashes are trimmed
 * at the join so exactly one separates base and path.
 */
package com.velnoro.app.domain.capture

import com.velnoro.platform.tangle.ServerEnvironment

/**
 * Resolves relative media paths to full URLs against a base URL.
 */
object MediaUrlResolver {

    fun baseUrlFor(environment: ServerEnvironment): String =
        when (environment) {
            // LOCAL has an empty base, so joinUrl returns null for every relative path there.
            ServerEnvironment.LOCAL -> ""
            ServerEnvironment.DEV -> "https://media-dev.service.example"
            ServerEnvironment.PROD -> "https://media.service.example"
        }

    /**
     * Base URL for media paths: [rawUrl] when given, otherwise the default for [environment].
     */
    fun resolveUrl(rawUrl: String?, environment: ServerEnvironment): String {
        val u = rawUrl?.trim().orEmpty()
        if (u.isNotEmpty()) return u.trimEnd('/')
        return baseUrlFor(environment).trimEnd('/')
    }

    fun joinUrl(path: String?, baseUrl: String?): String? {
        val p = path?.trim().orEmpty().takeIf { it.isNotEmpty() } ?: return null
        if (isHttpUrl(p)) return p
        val b = baseUrl?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: return null
        // Example: base "x/" and path "/a.jpg" give "x/a.jpg".
        return "$b/${p.trimStart('/')}"
    }

    fun firstNonBlank(first: String?, second: String?): String? {
        val firstValue = first?.trim()?.takeIf { it.isNotEmpty() }
        val secondValue = second?.trim()?.takeIf { it.isNotEmpty() }
        return firstValue ?: secondValue
    }

    fun isHttpUrl(value: String): Boolean {
        val u = value.trim()
        return u.startsWith("http://") || u.startsWith("https://")
    }
}
