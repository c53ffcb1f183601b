package com.velnoro.domain.merge

/** Why two lists were offered for combining. */
enum class ListCombineMatchReason {
    SameName,
    SimilarName,
    SharedTracks,
}
