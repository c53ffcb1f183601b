/*
 * Turns a login error code, with an optional description and platform, into the message shown to
 * the user. A single when expression decides, and its branch order sets which wins between the
 * code and the description.
 */
package com.velnoro.platform.auth

object AuthErrors {
    /**
     * For example, error "access_denied" with description "User cancelled" returns "User
     * cancelled", because any non-blank description outranks the per-code text. An unmatched code
     * with no description is returned as the raw code.
     */
    fun errorMessage(error: String, description: String? = null, platform: OAuthPlatform? = null): String = when {
        // Checked first, so a description containing "not admitted" in any letter case still gets
        // the account message instead of its own text.
        error == "not_entitled" ||
            description.orEmpty().contains("not admitted", ignoreCase = true) ||
            description.orEmpty().contains("isn't admitted", ignoreCase = true) ->
            "We couldn't find your account. Did you subscribe already?"
        !description.isNullOrBlank() -> description.trim()
        error == "access_denied" -> "You declined the login request."
        error == "invalid_request" -> "Invalid authorization request. Try logging in again from Tangle."
        error == "authorization_failed" -> buildString {
            // With no platform, the name defaults to Apple Music.
            append("Couldn’t connect to ${platform?.let { displayName(it) } ?: "Apple Music"}.")
            append(" Return to Tangle and try connecting again.")
        }
        error == "precondition_required" -> buildString {
            append("The login request could not be completed.")
            if (platform != null) {
                append(" Return to Tangle and try connecting to ${displayName(platform)} again.")
            } else {
                append(" Return to Tangle and try again.")
            }
            append(" If this keeps happening, verify the redirect URI registered for the app matches Tangle exactly.")
        }
        error == "redirect_uri_mismatch" -> "Redirect URI mismatch. The callback URL must match exactly what is registered in the developer portal."
        error == "unknown_error" -> "An unknown error occurred during login."
        error == "subscription_required" -> "Apple Music didn’t allow access because this Apple ID has no active Apple Music subscription. Subscribe or use a different Apple ID, then try connecting again."
        else -> error
    }
}
