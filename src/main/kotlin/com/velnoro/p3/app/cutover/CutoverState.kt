package com.velnoro.p3.app.cutover

import kotlinx.coroutines.flow.StateFlow

/**
 * Reports whether the remaining migration work allows the read cutover.
 * [CutoverCoordinator] combines it with [com.velnoro.p3.data.room.migration.MigrationGate.allReady].
 */
interface CutoverState {
  /**
   * True while the cutover may fire.
   */
  val cutoverState: StateFlow<Boolean>
}
