/*
 * Packs an OpenSubsonic source's username, server URL and a cover id into one custom-scheme
 * string, and splits such a string back into its three decoded parts. Parsing returns null for a
 * string without the scheme or for any empty part.
 */
package com.velnoro.music.platform.opensubsonic

import com.velnoro.djlibrary.domain.core.Source
import io.ktor.http.decodeURLQueryComponent
import io.ktor.http.encodeURLParameter

object CoverUrlCodec {
    private const val SCHEME = "tangle-server-cover://"

    fun buildCoverUrl(subsonic: Source.OpenSubsonic, coverId: String): String {
        val encodedUser = subsonic.username.encodeURLParameter()
        val encodedUrl = subsonic.serverUrl.trimEnd('/').encodeURLParameter()
        val encodedCover = coverId.encodeURLParameter()
        return "${SCHEME}${encodedUser}@${encodedUrl}/${encodedCover}"
    }

    fun isCoverUrl(s: String): Boolean = s.startsWith(SCHEME)

    data class Parts(val username: String, val serverUrl: String, val coverId: String)

    fun parseCoverUrl(s: String): Parts? {
        if (!isCoverUrl(s)) return null
        val withoutScheme = s.removePrefix(SCHEME)
        // Format: {user}@{serverUrl}/{coverId}
        val atIndex = withoutScheme.substringBefore('/', missingDelimiterValue = "")
        val user = atIndex.substringBefore('@', missingDelimiterValue = "").decodeURLQueryComponent()
        val serverWithSlash = withoutScheme.substringAfter('@', missingDelimiterValue = "")
        val serverUrl = serverWithSlash.substringBefore('/', missingDelimiterValue = "").decodeURLQueryComponent()
        val coverId = withoutScheme.substringAfter('/', missingDelimiterValue = "").decodeURLQueryComponent()
        // Any empty part gives null, for example a string with no '@'.
        return if (user.isNotEmpty() && serverUrl.isNotEmpty() && coverId.isNotEmpty()) {
            Parts(user, serverUrl, coverId)
        } else null
    }
}
