/*
 * Builds a fixed list of RoamingPreferenceSync entries, one for each KeychainPlatform listed, and
 * each entry bundles lambdas that read, mark, expose and clear that platform's secrets held in
 * PreferencesRepository. Four entries come from createEntry, which turns getter and setter
 * references for a refresh token, an access token and an expiry into calls to the shared private
 * helpers. The Discogs and Bandcamp entries are written out by hand because they store different
 * fields. Callers fetch an entry with findEntry and pass a repository into its lambdas, and the
 * object keeps no state beyond the list itself.
 */
package com.velnoro.app.platform.keychain

import com.velnoro.p3.api.keychain.KeychainPlatform
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.platform.subsonic.SubsonicCredentials

/**
 * Keychain sync entries for each supported platform.
 */
object KeychainRegistry {
    /**
     * There are six entries in a fixed order, and findEntry scans this list, so every
     * KeychainPlatform that callers ask for needs an entry here.
     */
    val entries: List<RoamingPreferenceSync> =
        listOf(
            createEntry(
                platform = KeychainPlatform.Spotify,
                readRefreshToken = PreferencesRepository::getSpotifyRefreshToken,
                writeRefreshToken = PreferencesRepository::setSpotifyRefreshToken,
                readAccessToken = PreferencesRepository::getSpotifyAccessToken,
                writeAccessToken = PreferencesRepository::setSpotifyAccessToken,
                readExpiresAt = PreferencesRepository::getSpotifyExpiresAt,
                writeExpiresAt = PreferencesRepository::setSpotifyExpiresAt
            ),
            createEntry(
                platform = KeychainPlatform.Tidal,
                readRefreshToken = PreferencesRepository::getTidalRefreshToken,
                writeRefreshToken = PreferencesRepository::setTidalRefreshToken,
                readAccessToken = PreferencesRepository::getTidalAccessToken,
                writeAccessToken = PreferencesRepository::setTidalAccessToken,
                readExpiresAt = PreferencesRepository::getTidalExpiresAt,
                writeExpiresAt = PreferencesRepository::setTidalExpiresAt
            ),
            createEntry(
                platform = KeychainPlatform.YouTube,
                readRefreshToken = PreferencesRepository::getYoutubeRefreshToken,
                writeRefreshToken = PreferencesRepository::setYoutubeRefreshToken,
                readAccessToken = PreferencesRepository::getYoutubeAccessToken,
                writeAccessToken = PreferencesRepository::setYoutubeAccessToken,
                readExpiresAt = PreferencesRepository::getYoutubeExpiresAt,
                writeExpiresAt = PreferencesRepository::setYoutubeExpiresAt
            ),
            createEntry(
                platform = KeychainPlatform.SoundCloud,
                readRefreshToken = PreferencesRepository::getSoundCloudRefreshToken,
                writeRefreshToken = PreferencesRepository::setSoundCloudRefreshToken,
                readAccessToken = PreferencesRepository::getSoundCloudAccessToken,
                writeAccessToken = PreferencesRepository::setSoundCloudAccessToken,
                readExpiresAt = PreferencesRepository::getSoundCloudExpiresAt,
                writeExpiresAt = PreferencesRepository::setSoundCloudExpiresAt
            ),
            discogsEntry(),
            bandcampEntry()
        )

    /**
     * Returns the first entry whose platform matches. A platform with no entry makes first throw
     * NoSuchElementException, and if two entries shared a platform, only the earlier one would
     * ever be returned.
     */
    fun findEntry(platform: KeychainPlatform): RoamingPreferenceSync = entries.first { it.platform == platform }

    /**
     * Only the refresh token goes into the synced map; the access token and expiry are exposed
     * through access alone.
     */
    private fun createEntry(
        platform: KeychainPlatform,
        readRefreshToken: (PreferencesRepository) -> String?,
        writeRefreshToken: (PreferencesRepository, String?) -> Unit,
        readAccessToken: (PreferencesRepository) -> String?,
        writeAccessToken: (PreferencesRepository, String?) -> Unit,
        readExpiresAt: (PreferencesRepository) -> Long?,
        writeExpiresAt: (PreferencesRepository, Long?) -> Unit
    ): RoamingPreferenceSync =
        RoamingPreferenceSync(
            platform = platform,
            localSecret = { readRefreshTokenMap(readRefreshToken, it) },
            connected = { hasStoredToken(readRefreshToken, it) },
            holdThroughKeychain = { preferences, values ->
                saveKeychainReference(readRefreshToken, writeRefreshToken, preferences, values)
            },
            access = { readTokenWithExpiry(readAccessToken, readExpiresAt, it) },
            clearGrant = {
                clearStoredValues(writeRefreshToken, writeAccessToken, writeExpiresAt, it)
            }
        )

    /**
     * In holdThroughKeychain, a key missing from the map keeps the current Discogs value instead of
     * clearing it.
     */
    private fun discogsEntry(): RoamingPreferenceSync =
        RoamingPreferenceSync(
            platform = KeychainPlatform.Discogs,
            localSecret = { repository ->
                val accessToken = repository.getDiscogsAccessToken()?.takeIf { it.isNotBlank() }
                val accessTokenSecret = repository.getDiscogsAccessTokenSecret()?.takeIf { it.isNotBlank() }
                if (accessToken != null && accessTokenSecret != null) {
                    // A map is built only when both values are non-blank, so a stored token
                    // without its secret yields null rather than half a pair.
                    mapOf(KEY_ACCESS_TOKEN to accessToken, KEY_ACCESS_TOKEN_SECRET to accessTokenSecret)
                } else {
                    // Null means nothing is available to sync, which differs from the empty map
                    // the Bandcamp entry can return.
                    null
                }
            },
            connected = { repository -> !repository.getDiscogsAccessToken().isNullOrBlank() },
            holdThroughKeychain = { repository, values ->
                values?.get(KEY_ACCESS_TOKEN)?.let { repository.setDiscogsAccessToken(it) }
                values?.get(KEY_ACCESS_TOKEN_SECRET)?.let { repository.setDiscogsAccessTokenSecret(it) }
            },
            access = { _ -> null },
            clearGrant = { repository ->
                repository.setDiscogsAccessToken(null)
                repository.setDiscogsAccessTokenSecret(null)
            }
        )

    /**
     * clearGrant resets only the credentials and leaves the server URL, so connected can stay
     * true and localSecret can return an empty map after a clear.
     */
    private fun bandcampEntry(): RoamingPreferenceSync =
        RoamingPreferenceSync(
            platform = KeychainPlatform.Bandcamp,
            localSecret = { repository ->
                val credentials = repository.subsonicCredentials
                when {
                    // Stored credentials take precedence. With none stored, a non-blank server URL
                    // yields emptyMap(), and localSecret returns null only when both are absent.
                    credentials != null ->
                        mapOf(
                            KEY_USERNAME to credentials.username,
                            KEY_SALT to credentials.salt,
                            KEY_TOKEN to credentials.token
                        )
                    !repository.subsonicServerUrl.isNullOrBlank() -> emptyMap()
                    else -> null
                }
            },
            connected = { repository ->
                !repository.subsonicServerUrl.isNullOrBlank() || repository.subsonicCredentials != null
            },
            holdThroughKeychain = { repository, values ->
                val username = values?.get(KEY_USERNAME)
                val salt = values?.get(KEY_SALT)
                val token = values?.get(KEY_TOKEN)
                val credentials =
                    if (username != null && salt != null && token != null) {
                        // All three keys must be present. If any one is missing, credentials
                        // becomes null, and the write below stores that null.
                        SubsonicCredentials(username, salt, token)
                    } else {
                        null
                    }
                if (values != null && repository.subsonicCredentials != credentials) {
                    repository.subsonicCredentials = credentials
                }
            },
            access = { _ -> null },
            clearGrant = { repository ->
                repository.subsonicCredentials = null
            }
        )

    private fun readRefreshTokenMap(
        readRefreshToken: (PreferencesRepository) -> String?,
        repository: PreferencesRepository
    ): Map<String, String>? {
        // A blank value, or one that isLocalStateMarker accepts, is treated like no token at all,
        // so the map is then null.
        val token =
            readRefreshToken(repository)?.takeIf {
                it.isNotBlank() && !KeychainLocalState.isLocalStateMarker(it)
            }
        return token?.let { mapOf(KEY_REFRESH_TOKEN to it) }
    }

    /**
     * Any non-blank value counts here, including one isLocalStateMarker accepts, so connected can
     * be true while readRefreshTokenMap returns null for the same repository.
     */
    private fun hasStoredToken(
        readRefreshToken: (PreferencesRepository) -> String?,
        repository: PreferencesRepository
    ): Boolean = !readRefreshToken(repository).isNullOrBlank()

    /** Replaces the stored refresh token with the keychain marker unless it already is one. */
    private fun saveKeychainReference(
        readRefreshToken: (PreferencesRepository) -> String?,
        writeRefreshToken: (PreferencesRepository, String?) -> Unit,
        repository: PreferencesRepository,
        @Suppress("UNUSED_PARAMETER") values: Map<String, String>?
    ) {
        // Only the stored value decides the outcome, and the values map is ignored. If
        // isLocalStateMarker already accepts the stored value, nothing is written. Otherwise the
        // refresh token, whether it is null, blank or real, is overwritten with the fixed string
        // on the next line.
        if (!KeychainLocalState.isLocalStateMarker(readRefreshToken(repository))) {
            writeRefreshToken(repository, "tangle-keychain")
        }
    }

    /**
     * Reads the access token and its expiry for the access lambda that createEntry builds; the
     * refresh token plays no part here.
     */
    private fun readTokenWithExpiry(
        readAccessToken: (PreferencesRepository) -> String?,
        readExpiresAt: (PreferencesRepository) -> Long?,
        repository: PreferencesRepository
    ): Pair<String, Long>? {
        // The pair needs both a non-blank token and an expiry. For example, a token "abc" with a
        // null expiry returns null instead of a pair that lacks a time.
        val accessToken = readAccessToken(repository)?.takeIf { it.isNotBlank() }
        val expiresAt = readExpiresAt(repository)
        return if (accessToken != null && expiresAt != null) accessToken to expiresAt else null
    }

    private fun clearStoredValues(
        writeRefreshToken: (PreferencesRepository, String?) -> Unit,
        writeAccessToken: (PreferencesRepository, String?) -> Unit,
        writeExpiresAt: (PreferencesRepository, Long?) -> Unit,
        repository: PreferencesRepository
    ) {
        // Sets all three fields to null, and these are the fields that createEntry's read lambdas
        // use. Afterwards connected is false, and localSecret and access both return null.
        writeRefreshToken(repository, null)
        writeAccessToken(repository, null)
        writeExpiresAt(repository, null)
    }

    /**
     * These keys are shared between the maps that localSecret builds and the lookups in
     * holdThroughKeychain. Renaming one would stop the matching values from being restored.
     */
    private const val KEY_REFRESH_TOKEN = "refreshToken"
    private const val KEY_ACCESS_TOKEN = "accessToken"
    private const val KEY_ACCESS_TOKEN_SECRET = "accessTokenSecret"
    private const val KEY_USERNAME = "username"
    private const val KEY_SALT = "salt"
    private const val KEY_TOKEN = "token"
}
