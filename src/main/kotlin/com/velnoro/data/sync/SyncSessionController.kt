package com.velnoro.data.sync

/** The name the DI modules give the local-mutation capture policy that [MutationCaptureGate] implements. */
typealias SyncSessionController = LocalMutationCapture
