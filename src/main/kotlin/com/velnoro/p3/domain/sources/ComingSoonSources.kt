package com.velnoro.p3.domain.sources

/** The sources listed as coming soon. */
internal object ComingSoonSources {
    /**
     * Empty, so anything listing coming-soon sources shows no entries.
     */
    val sources: List<ComingSoonSource> = emptyList()
}
