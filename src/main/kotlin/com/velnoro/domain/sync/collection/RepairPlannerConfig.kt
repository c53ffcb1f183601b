/*
 * Default sizes and limits for repair planning, each overridable per instance.
 */
package com.velnoro.domain.sync.collection

data class RepairPlannerConfig(
  val keysPageSize: Int = 500,
  val fetchBatchSize: Int = 250,
  val healRowLimit: Int = 2000,
  val healBlockerLimit: Int = 500
)
