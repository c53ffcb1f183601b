package com.velnoro.app.data.preferences

import com.velnoro.djlibrary.domain.core.SourceType

/**
 * Settings keys of the account id stored per source; they match the roaming catalog's keys.
 */
internal object SourceKeys {
    fun getSourceKey(type: SourceType): String? =
        when (type) {
            SourceType.Rekordbox -> "rekordbox.libraryId"
            SourceType.Spotify -> "spotify.accountId"
            SourceType.YouTube -> "youtube.channelId"
            SourceType.Soundcloud -> "soundcloud.userId"
            else -> null
        }
}
