package com.velnoro.djlibrary.domain.core

/** The linked tags of one group in a fixed order, and the one whose order the others follow. */
data class OrderedLinkGroup(
    val tags: List<Tag>,
    val anchor: Tag,
)
