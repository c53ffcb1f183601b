package com.velnoro.music.platform.opensubsonic

import com.velnoro.djlibrary.domain.core.Source

/**
 * A music-server endpoint: Bandcamp, or the server of one stored OpenSubsonic
 * account.
 */
internal sealed interface ServerSelection {
    data object Bandcamp : ServerSelection

    /**
     * Holds the source together with its stored account, so no second lookup is needed.
     */
    data class Server(
        val source: Source.OpenSubsonic,
        val account: OpenSubsonicAccount,
    ) : ServerSelection
}
