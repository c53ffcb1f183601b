package com.velnoro.p3.platform.sync.collection

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shared collection sync activity signal; nothing here sets it, so it stays false.
 */
val collectionSyncing: StateFlow<Boolean> = MutableStateFlow(false).asStateFlow()
