package com.velnoro.p3.api.sharedplaylist

/**
 * Parses a tangle invite link (or bare code) into an [InviteEnvironment] + code
 * pair.
 *
 * Accepted inputs:
 *   - Bare code: `abc123def456`
 *   - Hosted URL: `https://<host>/join/<code>`
 *   - Custom scheme: `tangle://join/<code>` (host = "join", path = "/<code>")
 */
object InviteLinkParser {

  /** Custom URL schemes accepted for `<scheme>://join/<code>` links. */
  private val KNOWN_HOSTS = setOf("tangle", "tangle-dev")

  /** Codes are 8–64 chars from a URL-safe alphabet. */
  private val CODE_PATTERN = Regex("^[A-Za-z0-9_-]{8,64}$")

  fun isValidCode(s: String): Boolean = CODE_PATTERN.matches(s)

  /**
   * Extract just the code from `raw`, or null when no plausible invite code
   * is present. Strict on the structural shape (host + path) and lenient on
   * trailing query/fragment noise — we only want the canonical token.
   */
  fun extractInviteCode(raw: String): String? {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return null
    if (isValidCode(trimmed)) return trimmed
    val schemeSep = trimmed.indexOf("://")
    // Rejects input with no "://" and input with an empty scheme such as `://join/x`.
    if (schemeSep <= 0) return null
    val scheme = trimmed.substring(0, schemeSep).lowercase()
    val withoutScheme = trimmed.substring(schemeSep + 3)
    // Strip query/fragment so `tangle://join/abc123?src=qr` still parses.
    val pathish = withoutScheme.substringBefore('?').substringBefore('#')
    val parts = pathish.split('/').filter { it.isNotEmpty() }
    val candidate: String? = when {
      // `tangle://join/<code>` — host "join", path "/<code>".
      scheme in KNOWN_HOSTS ->
        if (parts.size == 2 && parts[0] == "join") parts[1] else null
      // `http(s)://<host>/join/<code>` — any host; the first segment is the
      // host and is skipped.
      scheme == "https" || scheme == "http" -> {
        // Path may be prefixed with optional subpath; locate "join" and take
        // the segment after it. Refuse anything that has competing "join"
        // segments.
        val pathParts = parts.drop(1)
        val joinIdx = pathParts.indexOf("join")
        if (joinIdx >= 0 && joinIdx == pathParts.lastIndex - 1) pathParts.last() else null
      }
      else -> null
    }
    // Re-check the extracted segment, since structure alone accepts any text there.
    return candidate?.takeIf { isValidCode(it) }
  }

  /** Best-effort environment inference from a URL host / scheme. Returns null
   *  for unknown hosts. */
  fun environmentOf(raw: String): InviteEnvironment? {
    val trimmed = raw.trim()
    // With no "://" the default "" yields an empty scheme, so the input is treated as not a URL.
    val scheme = trimmed.substringBefore("://", "").lowercase()
    if (scheme.isEmpty()) return null
    return when (scheme) {
      "tangle" -> InviteEnvironment.PROD
      "tangle-dev" -> InviteEnvironment.DEV
      "https", "http" -> {
        // Port is stripped, so `localhost:8080` still maps to LOCAL.
        val host = trimmed
          .substringAfter("://")
          .substringBefore('/')
          .substringBefore(':')
          .lowercase()
        when (host) {
          "invites.example", "www.invites.example", "api.invites.example" -> InviteEnvironment.PROD
          "dev-api.invites.example" -> InviteEnvironment.DEV
          "localhost", "127.0.0.1" -> InviteEnvironment.LOCAL
          else -> null
        }
      }
      else -> null
    }
  }

  /** True when `raw` looks like a recognized invite link rather than a bare
   *  code. */
  fun looksLikeUrl(raw: String): Boolean =
    raw.contains("://") && extractInviteCode(raw) != null
}
