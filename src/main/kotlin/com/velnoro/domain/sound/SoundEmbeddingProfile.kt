package com.velnoro.domain.sound

import kotlin.math.sqrt

/**
 * A normalized track centroid over a list of clip [FloatArray] embeddings.
 *
 * **Clip aggregation:** [fromEmbeddings] element-wise SUMS the clip vectors then
 * L2-normalizes the total to unit norm.
 *
 * [modelVersion] is stamped on every profile — [similarity] refuses to compare across
 * model versions (cosine similarity is only meaningful within one embedding space).
 */
class SoundEmbeddingProfile(
    val modelVersion: String,
    val vector: FloatArray,
    val patchCount: Int,
    val audioKind: SoundAudioKind,
) {

    /**
     * Cosine similarity to [other] (a plain dot product, since both centroids are already
     * unit-norm). Requires equal [modelVersion]s: vectors of different model versions live
     * in incomparable spaces.
     */
    fun similarity(other: SoundEmbeddingProfile): Float {
        // Throws IllegalArgumentException on a version mismatch.
        require(modelVersion == other.modelVersion) {
            "Cannot compare profiles from $modelVersion and ${other.modelVersion}"
        }
        return dotProduct(vector, other.vector)
    }

    companion object {

        /**
         * Builds a normalized track centroid from per-clip [embeddings] of [modelVersion].
         * Returns `null` for an empty list or a zero-norm sum; throws if the embeddings
         * differ in size.
         */
        fun fromEmbeddings(
            embeddings: List<FloatArray>,
            modelVersion: String,
            audioKind: SoundAudioKind,
        ): SoundEmbeddingProfile? {
            if (embeddings.isEmpty()) return null
            // Every embedding must have the first one's size; zero-length embeddings give a zero
            // norm and so null.
            val dims = embeddings.first().size
            // Accumulate in double.
            val sum = DoubleArray(dims)
            for (embedding in embeddings) {
                require(embedding.size == dims) { "Embeddings differ in size" }
                // Example: [1, 0] + [0, 1] sums to [1, 1], norm √2 ≈ 1.414, giving vector [0.707,
                // 0.707].
                for (i in 0 until dims) sum[i] += embedding[i].toDouble()
            }
            var squared = 0.0
            for (component in sum) squared += component * component
            val norm = sqrt(squared)
            // Opposite clips such as [1, 0] and [-1, 0] sum to zero.
            if (norm == 0.0) return null // zero-norm → null, never NaN
            val vector = FloatArray(dims) { i -> (sum[i] / norm).toFloat() }
            return SoundEmbeddingProfile(
                modelVersion = modelVersion,
                vector = vector,
                patchCount = embeddings.size,
                audioKind = audioKind,
            )
        }

        /**
         * Cosine similarity of two unit-norm [a] and [b] = plain dot product. A dimension
         * mismatch is a contract violation.
         */
        fun dotProduct(a: FloatArray, b: FloatArray): Float {
            require(a.size == b.size) { "Vectors differ in size" }
            var sum = 0.0
            // Accumulated in double to limit rounding error over many dimensions.
            for (i in a.indices) sum += a[i].toDouble() * b[i]
            return sum.toFloat()
        }
    }
}
