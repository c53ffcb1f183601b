package com.velnoro.music.platform.opensubsonic

import com.velnoro.p3.platform.subsonic.ApiKeyAuth
import com.velnoro.p3.platform.subsonic.SubsonicAuth
import com.velnoro.p3.platform.subsonic.SubsonicCredentials
import kotlinx.serialization.Serializable

/**
 * A signed-in OpenSubsonic server: the persisted account record. No
 * password is kept here, only the salt and token derived for signing.
 */
@Serializable
data class OpenSubsonicAccount(
    val serverUrl: String,
    val username: String,
    val profile: OpenSubsonicProfile,
    val salt: String? = null,
    val token: String? = null,
    /**
     * API key; when set, requests are signed with it instead of
     * [salt] and [token].
     */
    val apiKey: String? = null,
    /**
     * Token for the REST side used for uploads; see [uploadsMissing].
     */
    val restToken: String? = null,
    /**
     * OAuth client behind [restToken]; kept on this installation only,
     * so [roamed] drops it.
     */
    val oauthClient: FunkwhaleOAuthClient? = null,
    /**
     * The OAuth refresh token for [restToken]; kept on this installation
     * only, so [roamed] drops it.
     */
    val refreshToken: String? = null,
    /**
     * Persisted flag that the upload sign-in has expired.
     */
    val uploadsSignInExpired: Boolean = false,
    /**
     * Whether this user owns the server's library. `null` means not yet
     * known, which keeps [importsWholeLibrary] off.
     */
    val ownsLibrary: Boolean? = null,
) {
    /** Request authentication: the API key when present, otherwise salt and token. */
    val auth: SubsonicAuth
        get() = apiKey?.let { ApiKeyAuth(username, it) }
            ?: SubsonicCredentials(username, salt.orEmpty(), token.orEmpty())

    /** Stable identity across token rotation — serverUrl + username, never a secret. */
    val key: String get() = makeKey(serverUrl, username)

    /**
     * Whether the whole library may be imported: only for a
     * [OpenSubsonicProfile.PersonalServer] whose user is known to own
     * the library.
     */
    val importsWholeLibrary: Boolean
        get() = profile is OpenSubsonicProfile.PersonalServer && ownsLibrary == true

    /**
     * This Funkwhale account has no workable upload sign-in: none was
     * ever granted, or it has expired.
     */
    val uploadsMissing: Boolean
        get() = profile is OpenSubsonicProfile.Funkwhale && (restToken == null || uploadsSignInExpired)

    /**
     * The account as handed to other installations: the OAuth client and
     * refresh token stay here, the REST token travels only when no OAuth
     * credential backs it, and the expired flag is reset.
     */
    fun roamed(): OpenSubsonicAccount {
        // Either OAuth credential marks the REST token as OAuth-backed. Such a token is withheld
        // because the credentials that refresh it stay here.
        val oauth = refreshToken != null || oauthClient != null
        // Server, user, profile, salt, token, API key and ownsLibrary travel unchanged.
        return copy(
            restToken = restToken.takeUnless { oauth },
            oauthClient = null,
            refreshToken = null,
            uploadsSignInExpired = false,
        )
    }

    /**
     * Another installation's record carrying this installation's OAuth
     * credentials. While those exist the local REST token is kept;
     * otherwise the roamed one wins when it has one.
     */
    fun withRoamed(roamed: OpenSubsonicAccount): OpenSubsonicAccount {
        // Local OAuth credentials can refresh the local REST token, so a roamed token never
        // replaces it.
        val keepLocal = refreshToken != null || oauthClient != null
        // The expired flag survives only while the local REST token is the one kept. A roamed
        // token replaces it and clears the flag.
        return roamed.copy(
            restToken = if (keepLocal) restToken else roamed.restToken ?: restToken,
            oauthClient = oauthClient,
            refreshToken = refreshToken,
            uploadsSignInExpired = uploadsSignInExpired &&
                (keepLocal || roamed.restToken == null),
        )
    }

    /**
     * Salt, tokens, API key and refresh token are left out of this text.
     */
    override fun toString(): String = "OpenSubsonicAccount(username=$username, server=$serverUrl, profile=$profile)"

    companion object {
        /** Deterministic account key: the trimmed username and the lowercased normalized server URL. */
        fun makeKey(serverUrl: String, username: String): String =
            "${username.trim()}@${normalizeServerUrl(serverUrl).lowercase()}"

        /**
         * Canonical form of the user-typed server URL: trimmed, trailing
         * slashes removed, https assumed when the scheme is missing, and a
         * pasted Subsonic API path `/rest` cropped.
         */
        fun normalizeServerUrl(raw: String): String {
            val trimmed = raw.trim().trimEnd('/')
            // Any scheme the user typed, http included, is kept as is; only a URL without "://"
            // gets https.
            val withScheme = if ("://" in trimmed) trimmed else "https://$trimmed"
            return withScheme.removeSuffix("/rest")
        }
    }
}
