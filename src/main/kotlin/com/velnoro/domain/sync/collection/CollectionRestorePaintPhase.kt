package com.velnoro.domain.sync.collection

/** The part of the collection a restore is painting. */
enum class CollectionRestorePaintPhase {
    Sources,
    Playlists,
    Tracks,
    Other,
}
