package com.velnoro.djlibrary.domain.core

import java.util.Comparator
import kotlin.comparisons.compareValues

// Orders source types by their sort order.
class SourceTypeComparator : Comparator<SourceType> {
    /**
     * Types with equal sortOrder compare equal; a stable sort keeps their input order.
     */
    override fun compare(a: SourceType, b: SourceType): Int =
        compareValues(a.sortOrder(), b.sortOrder())
}
