/*
 * Progress is either scanning, or merging with completed and total counts.
 */
package com.velnoro.domain.merge

sealed interface MergeState {
    data object Scanning : MergeState
    data class Merging(val completed: Int, val total: Int) : MergeState
}
