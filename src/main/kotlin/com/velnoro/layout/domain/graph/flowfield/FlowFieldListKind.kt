package com.velnoro.layout.domain.graph.flowfield

/** Kind of a list in a flow-field snapshot: an ordered playlist or an unordered tag. */
enum class FlowFieldListKind {
    PLAYLIST,
    TAG;

    /** Whether the user curates lists of this kind; only curation lists place tracks. */
    val isCuration: Boolean
        get() = this == PLAYLIST || this == TAG
}
