/*
 * Orders merges by tag associationKey using compareValues, which places a null key before others.
 */
package com.velnoro.p3.domain.sync.combined

/** Sort by source key. */
class SourceKeyComparator : Comparator<MemberMerger.MemberMerge> {
    override fun compare(
        o1: MemberMerger.MemberMerge,
        o2: MemberMerger.MemberMerge
    ) = compareValues(o1.tag.associationKey, o2.tag.associationKey)
}
