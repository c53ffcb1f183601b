package com.velnoro.p3.api.billing

/**
 * Parse app deep links and https billing links into a validated redeem code.
 */
object RedeemLinkParser {
    private val codePattern = Regex("^[A-Za-z0-9-]{4,64}$")
    private val allowedHosts = setOf("tangle", "tangle-dev")

    fun parseRedeemCode(urlString: String): String? {
        val trimmed = urlString.trim()
        val schemeEnd = trimmed.indexOf("://")
        // A missing separator (-1) or an empty scheme (0) both give null.
        if (schemeEnd <= 0) return null
        val scheme = trimmed.substring(0, schemeEnd).lowercase()
        val afterScheme = trimmed.substring(schemeEnd + 3)
        val pathAndQuery = afterScheme.substringBefore('#')
        val pathAndQueryClean = pathAndQuery.substringBefore('?')
        val segments = pathAndQueryClean.split('/').filter { it.isNotEmpty() }

        val rawCode = when {
            scheme in allowedHosts -> {
                if (segments.size != 2 || segments[0] != "redeem") return null
                segments[1]
            }
            scheme == "https" || scheme == "http" -> {
                // Only a path of exactly `/start` after the host passes.
                val afterHost = segments.drop(1)
                if (afterHost != listOf("start")) return null
                val query = pathAndQuery.substringAfter('?', "")
                // The first `code=` pair wins, and its value is used without percent-decoding.
                val codeParam = query.split('&').firstOrNull { it.startsWith("code=") }
                    ?.removePrefix("code=")
                codeParam
            }
            else -> return null
        }

        rawCode ?: return null
        // Both routes require 4 to 64 ASCII letters, digits or hyphens, so an empty `code=` is
        // rejected.
        if (!codePattern.matches(rawCode)) return null
        return rawCode
    }
}
