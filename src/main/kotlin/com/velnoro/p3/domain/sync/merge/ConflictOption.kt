/*
 * Pairs a display label with the resolution it applies to a conflict.
 */
package com.velnoro.p3.domain.sync.merge

data class ConflictOption(val label: String, val resolution: ConflictResolution)
