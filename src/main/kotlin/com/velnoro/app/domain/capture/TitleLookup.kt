package com.velnoro.app.domain.capture

/** Title lookup for a captured link. */
interface TitleLookup {
    /** Looks up the title for [url]. */
    suspend fun lookup(url: String)
}
