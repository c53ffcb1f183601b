package com.velnoro.domain.sync.live

import com.velnoro.p3.logging.Logger2
import kotlinx.coroutines.flow.StateFlow

/**
 * Creates the shared change feed. [enabled] is not consulted here.
 */
fun createChangeFeed(enabled: StateFlow<Boolean>): ChangeFeed = FolderChangeWatcher(Logger2.logger())
