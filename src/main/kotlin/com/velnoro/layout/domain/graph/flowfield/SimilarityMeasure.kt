package com.velnoro.layout.domain.graph.flowfield

/** How the similarity of two lists is measured from their shared tracks. */
enum class SimilarityMeasure {
    /** `|A ∩ B| / |A ∪ B|` */
    JACCARD,

    /** `|A ∩ B| / min(|A|, |B|)` */
    OVERLAP,
}
