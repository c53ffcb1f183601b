/*
 * Pairs a capture submitter with an optional collection sync orchestrator and defines no methods.
 */
package com.velnoro.app.domain.capture

import com.velnoro.domain.sync.collection.CollectionSyncOrchestrator

class CaptureLink internal constructor(
    private val capture: CaptureSubmitter,
    private val collection: CollectionSyncOrchestrator?,
) {

}
