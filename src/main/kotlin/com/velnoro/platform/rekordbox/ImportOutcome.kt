/*
 * An import either proceeds, or is blocked with a reason and the platform.
 */
package com.velnoro.platform.rekordbox

import com.velnoro.djlibrary.domain.core.SourceType

sealed class ImportOutcome {
    data object Import : ImportOutcome()
    data class Blocked(val reason: BlockedImportReason, val platform: SourceType) : ImportOutcome()
}
