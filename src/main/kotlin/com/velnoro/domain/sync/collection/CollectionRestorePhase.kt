package com.velnoro.domain.sync.collection

/** Progress of a collection restore. */
enum class CollectionRestorePhase {
    Idle,
    Preparing,
    Importing,
    Complete,
    Failed,
}
