package com.velnoro.domain.sound

/**
 * Nearest-profile ranking: the profiles most similar to a track, compared only within
 * the same model version, best first and ties broken by track id.
 */
internal object SoundMapNeighbors {

    fun nearestProfiles(
        trackId: Long,
        profiles: Map<Long, SoundEmbeddingProfile>,
        limit: Int,
    ): List<SimilarTrack> {
        // An unknown trackId yields an empty list rather than an error.
        val focused = profiles[trackId] ?: return emptyList()
        return profiles.asSequence()
            .filter { (id, profile) -> id != trackId && profile.modelVersion == focused.modelVersion }
            .map { (id, profile) -> SimilarTrack(trackId = id, similarity = focused.similarity(profile)) }
            .sortedWith(compareByDescending<SimilarTrack> { it.similarity }.thenBy { it.trackId })
            .take(limit)
            .toList()
    }
}
