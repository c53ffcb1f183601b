package com.velnoro.p3.platform.subsonic

/**
 * How a request to a Subsonic server signs in: salted token ([SubsonicCredentials]) or an
 * OpenSubsonic API key ([ApiKeyAuth]).
 */
sealed interface SubsonicAuth {
    val username: String

    /** The query parameters that carry this authentication. */
    fun queryParameters(): Map<String, String>
}

/** OpenSubsonic `apiKeyAuthentication`: the key alone identifies the user, so `u` is not sent. */
data class ApiKeyAuth(
    override val username: String,
    val apiKey: String,
) : SubsonicAuth {
    override fun queryParameters(): Map<String, String> = mapOf("apiKey" to apiKey)
}
