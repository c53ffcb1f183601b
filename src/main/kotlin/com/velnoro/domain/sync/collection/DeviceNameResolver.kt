/*
 * Chooses a display name in priority order: a host name that does not look OS-generated, then a
 * model name, then a generic name for the OS family, or null when the OS name is blank.
 */
package com.velnoro.domain.sync.collection

fun resolveDeviceLabel(
    hostName: String?,
    modelName: String?,
    osName: String
): String? {
    hostName?.trim()?.takeIf { it.isNotEmpty() && !isGeneratedHostname(it) }?.let { return it }
    modelName?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    return when {
        osName.startsWith("Mac", ignoreCase = true) -> "Mac"
        osName.startsWith("Windows", ignoreCase = true) -> "Windows PC"
        osName.isNotBlank() -> "Linux PC"
        else -> null
    }
}

// Detects host names assigned by the OS rather than chosen by the user.
fun isGeneratedHostname(value: String): Boolean {
    // E.g. "DESKTOP-7KQ2M.local" trims to "DESKTOP-7KQ2M" and matches the prefix rule below.
    val trimmed = value.trim().removeSuffix(".local")
    val generatedPrefix = Regex("^(DESKTOP|LAPTOP|WIN)-[A-Z0-9]+$", RegexOption.IGNORE_CASE)
    if (generatedPrefix.matches(trimmed)) return true
    if (trimmed.contains(' ')) return false
    val hostnameLike = Regex("^[A-Z0-9-]+$")
    // Case-sensitive: "OFFICE42" counts as generated, but "office42" does not, and neither does
    // "OFFICE", which has no digit.
    return hostnameLike.matches(trimmed) && trimmed.any(Char::isDigit)
}
