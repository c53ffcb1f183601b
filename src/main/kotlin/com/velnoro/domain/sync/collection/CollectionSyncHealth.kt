package com.velnoro.domain.sync.collection

/** Overall state of collection sync as the health monitor evaluates it. */
enum class CollectionSyncHealth {
    Healthy,
    Repairing,
    Degraded,
}
