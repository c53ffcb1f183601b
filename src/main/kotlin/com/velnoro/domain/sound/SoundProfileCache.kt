/*
 * Keeps one float vector per track id plus a running element-wise sum, so the corpus mean needs no
 * rescan. Writes keep the sum in step and drop the memoized centered view. findSimilarTracks
 * rebuilds that view on demand, then ranks the other tracks by dot product against the target.
 */
package com.velnoro.domain.sound

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.sqrt

/**
 * Thread-safe in-memory cache of track sound profiles. All access, including batch
 * replacement, is guarded by an internal mutex.
 *
 * **Corpus-mean subtraction** – [computeAveragedProfiles] subtracts the corpus centroid
 * from every profile and normalizes the result. This is only applied once the cache
 * holds at least 20 profiles; otherwise the raw profiles are served.
 */
class SoundProfileCache {
    private val mutex = Mutex()
    private val profiles = mutableMapOf<Long, FloatArray>()

    /**
     * Sum of all stored vectors. It is null until the first profile arrives, and that profile's
     * length is the one every later vector must match.
     */
    private var profileSum: DoubleArray? = null
    /**
     * Memoized served view. Every write sets it to null so the next lookup rebuilds it.
     */
    private var averagedProfiles: Map<Long, FloatArray>? = null

    suspend fun replaceAll(newProfiles: Map<Long, FloatArray>) {
        mutex.withLock {
            profiles.clear()
            // Resetting the sum lets the new batch use a different vector length than the old one.
            profileSum = null
            newProfiles.forEach { (trackId, vector) -> addProfile(trackId, vector) }
            averagedProfiles = null
        }
    }

    suspend fun updateProfile(trackId: Long, vector: FloatArray) {
        mutex.withLock {
            // The size is checked before removal, so a wrong-sized vector throws while the old
            // profile and sum are still intact.
            profileSum?.let { sum ->
                require(vector.size == sum.size) {
                    "Profile size ${vector.size}, index holds ${sum.size}"
                }
            }
            // Subtracting the replaced vector keeps each track counted once: a sum of [5,5]
            // holding an old [2,2] becomes [3,3] before the new vector is added.
            profiles.remove(trackId)?.let { old ->
                profileSum?.let { sum -> for (index in sum.indices) sum[index] -= old[index] }
            }
            addProfile(trackId, vector)
            averagedProfiles = null
        }
    }

    suspend fun containsTrack(trackId: Long): Boolean = mutex.withLock {
        trackId in profiles
    }

    suspend fun snapshot(): Map<Long, FloatArray> = mutex.withLock {
        HashMap(profiles)
    }

    suspend fun findSimilarTracks(trackId: Long, limit: Int): List<SimilarTrack> {
        return mutex.withLock {
            val served = computeAveragedProfiles()
            // A track that is not in the cache gives an empty list.
            val targetVector = served[trackId] ?: return@withLock emptyList()
            // Ties in similarity break by ascending track id, and a negative limit makes take
            // throw.
            served.asSequence()
                .filter { (otherTrackId, _) -> otherTrackId != trackId }
                .map { (otherTrackId, vector) ->
                    SimilarTrack(
                        trackId = otherTrackId,
                        similarity = SoundEmbeddingProfile.dotProduct(targetVector, vector),
                    )
                }
                .sortedWith(
                    compareByDescending<SimilarTrack> { it.similarity }
                        .thenBy { it.trackId },
                )
                .take(limit)
                .toList()
        }
    }

    private fun addProfile(trackId: Long, vector: FloatArray) {
        val sum = profileSum ?: DoubleArray(vector.size).also { profileSum = it }
        require(vector.size == sum.size) {
            "Profile size ${vector.size}, index holds ${sum.size}"
        }
        profiles[trackId] = vector
        for (index in sum.indices) sum[index] += vector[index]
    }

    private fun computeAveragedProfiles(): Map<Long, FloatArray> {
        averagedProfiles?.let { return it }
        val sum = profileSum
        val result = if (sum != null && profiles.size >= 20) {
            // For example, 20 profiles whose summed component is 10.0 give a mean of 0.5 in that
            // slot.
            val mean = FloatArray(sum.size) { index -> (sum[index] / profiles.size).toFloat() }
            buildMap(profiles.size) {
                profiles.forEach { (trackId, vector) ->
                    put(trackId, normalizedDifference(vector, mean))
                }
            }
        } else {
            // With fewer than 20 profiles, a copy of the raw vectors is served, so the memo does
            // not alias the mutable map.
            profiles.toMap()
        }
        averagedProfiles = result
        return result
    }

    private fun normalizedDifference(vector: FloatArray, mean: FloatArray): FloatArray {
        val difference = FloatArray(vector.size) { index -> vector[index] - mean[index] }
        var normSquared = 0.0
        for (value in difference) normSquared += (value * value).toDouble()
        val norm = sqrt(normSquared).toFloat()
        // A difference of all zeros is returned as is, which avoids dividing by zero; otherwise,
        // for example, a difference of [3,4] becomes [0.6,0.8].
        if (norm > 0f) {
            for (index in difference.indices) difference[index] /= norm
        }
        return difference
    }
}
