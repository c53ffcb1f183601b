/*
 * Maps hasOrder to 0 and its absence to 1, so merges with ordered capabilities sort first; two
 * alike compare equal.
 */
package com.velnoro.p3.domain.sync.combined

/**
 * Members with order first.
 */
class CapabilityOrderComparator : Comparator<MemberMerger.MemberMerge> {
    override fun compare(
        o1: MemberMerger.MemberMerge,
        o2: MemberMerger.MemberMerge
    ) = (if (o1.tag.capabilities.hasOrder) 0 else 1)
        .compareTo(if (o2.tag.capabilities.hasOrder) 0 else 1)
}
