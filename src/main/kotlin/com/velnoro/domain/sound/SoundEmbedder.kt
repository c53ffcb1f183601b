/*
 * Turns embedding vectors keyed by sound id into repeatable 2D map coordinates. layout sorts the
 * ids and projects the vectors onto their leading principal components, using randomized subspace
 * iteration and a Jacobi eigen solve. It links each point to its nearest neighbors with fuzzy
 * weights, seeds positions from the PCA axes or from a previous layout, and refines them with a
 * UMAP-style attract/repel loop. One Random seeded with 42 is used first for the PCA basis and
 * then for negative sampling, so the order of those calls must stay fixed for equal inputs to give
 * equal maps. buildLayout rescales the result so the median nearest-neighbor gap equals
 * SPACING_FRACTION, and returns that median so a later call can undo the scale.
 */
package com.velnoro.domain.sound

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

object SoundEmbedder {
    /**
     * Offset used by jitter. It is half of SPACING_FRACTION, so a jittered point moves half the
     * typical nearest-neighbor gap of the output.
     */
    private const val NEIGHBOR_EXCLUSION_RADIUS = 0.013
    /**
     * Target median nearest-neighbor distance in output coordinates. buildLayout scales to it, and
     * relaxPositions divides by it to get back to optimizer units.
     */
    private const val SPACING_FRACTION = 0.026

    /**
     * Deterministic layout: PCA reduction, neighbor graph and force optimization,
     * optionally seeded from an existing layout.
     */
    fun layout(
        embeddings: Map<Long, FloatArray>,
        existingLayout: SoundMapLayoutResult?
    ): SoundMapLayoutResult {
        // Sorting fixes the row order of every later array, so the same entries in a different map
        // iteration order give the same layout.
        val ids = embeddings.keys.sorted()
        val count = ids.size
        // Zero or one point skip the whole pipeline, and a single point sits at the origin with
        // spacing 1.0.
        if (count == 0) return SoundMapLayoutResult(emptyMap(), 1.0)
        if (count == 1) return SoundMapLayoutResult(mapOf(ids[0] to SoundMapPoint(0.0, 0.0)), 1.0)

        val vectors = ids.map { embeddings.getValue(it) }
        val random = Random(42)
        // Asks for up to 50 components but never more than the number of sounds, so 3 sounds give
        // 3.
        val reduced = reduceDimensions(vectors, min(50, count), random)
        // The neighbor search runs on unit-length reduced vectors, so distances lie in 0..2. k is
        // capped at count - 1 so every point can fill its list; for example, 4 sounds give k = 3.
        val graph = buildNeighborGraph(reduced.map(::normalize), min(10, count - 1))
        val positions = DoubleArray(2 * count)

        // Relaxation is chosen as soon as any requested id has a stored point.
        val shouldRelax = existingLayout?.points?.keys?.any { it in embeddings } == true
        if (shouldRelax) {
            relaxPositions(requireNotNull(existingLayout), ids, graph, positions)
        } else {
            // On a fresh start the first two components become x and y, scaled so the largest
            // absolute coordinate is 10. A one-component reduction puts every point on y = 0.
            val scaleReference = reduced.maxOf { max(abs(it[0]), abs(it.getOrElse(1) { 0.0 })) }
            val scale = 10.0 / max(1e-12, scaleReference)
            for (i in reduced.indices) {
                positions[2 * i] = reduced[i][0] * scale
                positions[2 * i + 1] = reduced[i].getOrElse(1) { 0.0 } * scale
            }
        }

        // A seeded start uses fewer epochs and a step size of 0.1 so it stays near the old map.
        // Fresh maps of 10,000 or more points also drop to 200 epochs.
        val iterations = when {
            shouldRelax -> 200
            count < 10_000 -> 500
            else -> 200
        }
        optimizeLayout(
            positions,
            graph,
            count,
            iterations,
            initialAlpha = if (shouldRelax) 0.1 else 1.0,
            random
        )
        return buildLayout(ids, positions)
    }

    /**
     * Places the point on a circle of radius NEIGHBOR_EXCLUSION_RADIUS at a whole-degree angle
     * that depends only on the id. The Long product wraps on overflow, and mod with a positive Int
     * yields 0..359 even for negative products.
     */
    fun jitter(soundId: Long, point: SoundMapPoint): SoundMapPoint {
        val angle = soundId.times(0x9E3779B1L).mod(360).toDouble() * PI / 180.0
        return SoundMapPoint(
            point.x + NEIGHBOR_EXCLUSION_RADIUS * cos(angle),
            point.y + NEIGHBOR_EXCLUSION_RADIUS * sin(angle)
        )
    }

    /**
     * Returns each sample's coordinates along at most `dimensions` leading principal directions of
     * the centered, per-sample length-normalized data. The work is done on a random sketch of
     * width dimensions + 10, capped at the vector length, so the full valueCount-wide covariance
     * is never formed.
     */
    private fun reduceDimensions(vectors: List<FloatArray>, dimensions: Int, random: Random): List<DoubleArray> {
        val sampleCount = vectors.size
        val valueCount = vectors[0].size
        val mean = DoubleArray(valueCount)
        vectors.forEach { vector ->
            for (dim in 0 until valueCount) mean[dim] += vector[dim].toDouble()
        }
        for (dim in 0 until valueCount) mean[dim] /= sampleCount
        // Divides each sample by the length of its centered vector, so every centered row has unit
        // length. The 1e-12 floor stops a sample equal to the mean from dividing by zero.
        val scale = DoubleArray(sampleCount) { sample ->
            var sumSquares = 0.0
            for (dim in 0 until valueCount) {
                val delta = vectors[sample][dim].toDouble() - mean[dim]
                sumSquares += delta * delta
            }
            max(sqrt(sumSquares), 1e-12)
        }
        val width = min(dimensions + 10, valueCount)
        var basis = Array(valueCount) { DoubleArray(width) { random.nextGaussian() } }
        // Randomized subspace iteration
        repeat(4) {
            val scores = multiplyCentered(vectors, mean, scale, basis, width)
            val product = multiplyCenteredTranspose(vectors, mean, scale, scores, width)
            basis = orthonormalize(product, width)
        }
        val scores = multiplyCentered(vectors, mean, scale, basis, width)
        // Covariance of the sketch scores. It is not divided by the sample count because only the
        // eigenvector directions and the order of the eigenvalues are used.
        val covariance = Array(width) { DoubleArray(width) }
        for (sample in 0 until sampleCount) {
            for (row in 0 until width) {
                // Accumulates only the upper triangle; the next loop mirrors it, because the
                // Jacobi solver needs a symmetric input.
                for (column in row until width) {
                    covariance[row][column] += scores[sample][row] * scores[sample][column]
                }
            }
        }
        for (row in 0 until width) {
            for (column in 0 until row) covariance[row][column] = covariance[column][row]
        }
        val decomposition = eigenDecompose(covariance)
        // Sorts eigenvalue indexes largest first. For example, eigenvalues [2, 9, 5] with
        // dimensions 2 keep indexes 1 and 2.
        val components = (0 until width)
            .sortedByDescending { decomposition.first[it] }
            .take(dimensions)
        // Projects each sample's sketch scores onto the chosen eigenvectors, which are the columns
        // of the second matrix.
        return List(sampleCount) { sample ->
            DoubleArray(components.size) { component ->
                var value = 0.0
                for (row in 0 until width) {
                    value += scores[sample][row] * decomposition.second[row][components[component]]
                }
                value
            }
        }
    }

    /**
     * Multiplies the centered, scaled data by the basis (samples × width), centering each element
     * as it is read, so no centered copy of the input is built.
     */
    private fun multiplyCentered(
        vectors: List<FloatArray>,
        mean: DoubleArray,
        scale: DoubleArray,
        basis: Array<DoubleArray>,
        width: Int
    ): Array<DoubleArray> {
        val output = Array(vectors.size) { DoubleArray(width) }
        for (sample in vectors.indices) {
            for (dim in mean.indices) {
                val value = centered(vectors, mean, scale, sample, dim)
                for (component in 0 until width) {
                    output[sample][component] += value * basis[dim][component]
                }
            }
        }
        return output
    }

    /**
     * Multiplies the transposed centered data by the scores, giving the valueCount × width matrix
     * that orthonormalize turns into the next basis.
     */
    private fun multiplyCenteredTranspose(
        vectors: List<FloatArray>,
        mean: DoubleArray,
        scale: DoubleArray,
        scores: Array<DoubleArray>,
        width: Int
    ): Array<DoubleArray> {
        val output = Array(mean.size) { DoubleArray(width) }
        for (sample in scores.indices) {
            for (dim in mean.indices) {
                val value = centered(vectors, mean, scale, sample, dim)
                for (component in 0 until width) {
                    output[dim][component] += value * scores[sample][component]
                }
            }
        }
        return output
    }

    private fun centered(
        vectors: List<FloatArray>,
        mean: DoubleArray,
        scale: DoubleArray,
        sample: Int,
        dim: Int
    ): Double = (vectors[sample][dim].toDouble() - mean[dim]) / scale[sample]

    /**
     * Builds the weighted nearest-neighbor graph by brute force over all pairs, so its cost grows
     * with count squared. Each point gets an offset rho and a bandwidth sigma, the two directed
     * weights of a pair are merged, and edges come out sorted by their index key.
     */
    private fun buildNeighborGraph(vectors: List<DoubleArray>, neighborCount: Int): EdgeList {
        val count = vectors.size
        // The weights of each point should sum to log2(k); with k = 10 that is about 3.32.
        val targetLogK = ln(neighborCount.toDouble()) / ln(2.0)
        val pairs = HashMap<Long, DoubleArray>()
        repeat(count) { center ->
            val neighbors = IntArray(neighborCount) { -1 }
            val distances = DoubleArray(neighborCount) { Double.POSITIVE_INFINITY }
            repeat(count) { candidate ->
                if (candidate != center) {
                    val distance = squaredDistance(vectors[center], vectors[candidate])
                    // The arrays stay sorted ascending. A candidate no closer than the current
                    // worst is skipped; otherwise it is shifted in as in insertion sort. For
                    // example, with distances [1, 4, 9], a candidate at 2 gives [1, 2, 4].
                    if (distance >= distances[neighborCount - 1]) return@repeat
                    var slot = neighborCount - 1
                    while (slot > 0 && distances[slot - 1] > distance) {
                        distances[slot] = distances[slot - 1]
                        neighbors[slot] = neighbors[slot - 1]
                        slot -= 1
                    }
                    distances[slot] = distance
                    neighbors[slot] = candidate
                }
            }
            // Slots that were never filled still hold -1 and are dropped here.
            val neighborIds = neighbors.filter { it >= 0 }
            val neighborDistances = DoubleArray(neighborIds.size) { index ->
                sqrt(squaredDistance(vectors[center], vectors[neighborIds[index]]))
            }
            // The nearest neighbor gets weight exp(0) = 1, and farther neighbors decay from there.
            val rho = neighborDistances.minOrNull() ?: 0.0
            val sigma = findBandwidth(neighborDistances, rho, targetLogK)
            for (index in neighborIds.indices) {
                val candidate = neighborIds[index]
                val weight = exp(-max(neighborDistances[index] - rho, 0.0) / sigma)
                // Undirected edge key: smaller index * count + larger index
                val key = min(center, candidate).toLong() * count + max(center, candidate)
                // Slot 0 holds the weight seen from the smaller index and slot 1 the weight seen
                // from the larger; -1 means that side did not list the other. For example, with
                // count 100, center 7 listing 3 gives key 307 and writes slot 1.
                val directions = pairs.getOrPut(key) { doubleArrayOf(-1.0, -1.0) }
                directions[if (center < candidate) 0 else 1] = weight
            }
        }
        // Sorted keys make the edge order independent of HashMap iteration, and the optimizer
        // visits edges in this order.
        val sortedKeys = pairs.keys.sorted()
        val first = IntArray(sortedKeys.size)
        val second = IntArray(sortedKeys.size)
        val weight = DoubleArray(sortedKeys.size)
        sortedKeys.forEachIndexed { index, key ->
            first[index] = (key / count).toInt()
            second[index] = (key % count).toInt()
            val directions = pairs.getValue(key)
            // Fuzzy union of both directed weights; -1 marks a missing direction
            weight[index] = when {
                // For example, weights 0.5 and 0.4 merge to 0.5 + 0.4 - 0.2 = 0.7.
                directions[0] >= 0.0 && directions[1] >= 0.0 ->
                    directions[0] + directions[1] - directions[0] * directions[1]
                directions[0] >= 0.0 -> directions[0]
                else -> directions[1]
            }
        }
        return EdgeList(first, second, weight)
    }

    /**
     * Bisects for the sigma at which the weights sum to targetLogK. The sum grows with sigma, so a
     * sum that is too large lowers the upper bound; otherwise sigma doubles until an upper bound
     * exists. The search stops within 1e-5 or after 64 steps. With k = 1 the sum is fixed at 1
     * against a target of 0, so sigma just halves 64 times.
     */
    private fun findBandwidth(distances: DoubleArray, rho: Double, targetLogK: Double): Double {
        var low = 0.0
        var high = Double.POSITIVE_INFINITY
        var sigma = 1.0
        repeat(64) {
            val sum = distances.sumOf { exp(-max(it - rho, 0.0) / sigma) }
            if (abs(sum - targetLogK) < 1e-5) return sigma
            if (sum > targetLogK) {
                high = sigma
                sigma = (low + high) / 2.0
            } else {
                low = sigma
                sigma = if (high.isInfinite()) sigma * 2.0 else (low + high) / 2.0
            }
        }
        return sigma
    }

    /**
     * Refines positions in place. Each epoch takes the edges that are due, pulls each endpoint
     * toward the other and pushes it from five random points, with a step size that falls linearly
     * from initialAlpha.
     */
    private fun optimizeLayout(
        positions: DoubleArray,
        graph: EdgeList,
        count: Int,
        iterations: Int,
        initialAlpha: Double,
        random: Random
    ) {
        if (graph.weight.isEmpty()) return
        // Edges are sampled in proportion to their weight. An edge at a quarter of the largest
        // weight gets 4, so it first runs at epoch 3 (because 4 ≤ 3 + 1), then at epochs 7, 11 and
        // so on.
        val epochsPerSample = graph.weight.map { graph.weight.max() / it }
        val nextEdgeSample = epochsPerSample.toDoubleArray()
        repeat(iterations) { epoch ->
            val alpha = initialAlpha * (1.0 - epoch.toDouble() / iterations)
            graph.weight.indices.forEach { edge ->
                if (nextEdgeSample[edge] > epoch + 1) return@forEach
                val left = graph.from[edge]
                val right = graph.to[edge]
                // Both endpoints take a turn as the moved vertex; the anchor is not changed in
                // that step.
                for (mover in 0..1) {
                    val movedVertex = if (mover == 0) left else right
                    val anchorVertex = if (mover == 0) right else left
                    attract(positions, movedVertex, anchorVertex, alpha)
                    repeat(5) {
                        // Negative samples are drawn uniformly from all points and may include
                        // graph neighbors; only the moved vertex itself is skipped.
                        val candidate = random.nextInt(count)
                        if (candidate != movedVertex) repel(positions, movedVertex, candidate, alpha)
                    }
                }
                nextEdgeSample[edge] += epochsPerSample[edge]
            }
        }
    }

    /**
     * Moves first toward second along the clipped attraction gradient. Coincident points are
     * skipped because a negative power of zero distance would be infinite.
     */
    private fun attract(positions: DoubleArray, first: Int, second: Int, alpha: Double) {
        val dx = positions[2 * first] - positions[2 * second]
        val dy = positions[2 * first + 1] - positions[2 * second + 1]
        val squared = dx * dx + dy * dy
        if (squared <= 0.0) return
        // UMAP attraction gradient with curve parameters a = 1.577, b = 0.895.
        val correction = -2.82283 * squared.pow(-0.10499999999999998) / (1.0 + 1.577 * squared.pow(0.895))
        // Clipping each component to ±4 keeps one very close pair from throwing a point far away.
        val gradX = (correction * dx).coerceIn(-4.0, 4.0)
        val gradY = (correction * dy).coerceIn(-4.0, 4.0)
        positions[2 * first] += gradX * alpha
        positions[2 * first + 1] += gradY * alpha
    }

    private fun repel(positions: DoubleArray, first: Int, second: Int, alpha: Double) {
        val dx = positions[2 * first] - positions[2 * second]
        val dy = positions[2 * first + 1] - positions[2 * second + 1]
        val squared = dx * dx + dy * dy
        // 1.79 equals 2b. Adding 0.001 to the squared distance bounds the push near zero distance,
        // and a coincident pair has dx = dy = 0, so it does not move.
        val correction = 1.79 / ((0.001 + squared) * (1.0 + 1.577 * squared.pow(0.895)))
        val gradX = (correction * dx).coerceIn(-4.0, 4.0)
        val gradY = (correction * dy).coerceIn(-4.0, 4.0)
        positions[2 * first] += gradX * alpha
        positions[2 * first + 1] += gradY * alpha
    }

    /**
     * Known ids go back to optimizer units, centered on the old mean of the ids still present. New
     * ids start at the mean of their known graph neighbors. layout only calls this when at least
     * one id is known, so the means never divide by zero.
     */
    private fun relaxPositions(
        existing: SoundMapLayoutResult,
        ids: List<Long>,
        graph: EdgeList,
        positions: DoubleArray
    ) {
        val knownPoints = ids.mapNotNull { existing.points[it] }
        val oldMeanX = knownPoints.sumOf { it.x } / knownPoints.size
        val oldMeanY = knownPoints.sumOf { it.y } / knownPoints.size
        // buildLayout scales by SPACING_FRACTION / median and returns the median as the second
        // value, so dividing layoutSpacing by SPACING_FRACTION undoes that scale. For example, a
        // spacing of 0.5 gives a factor of about 19.2.
        val sourceNeighborDistance = existing.layoutSpacing / SPACING_FRACTION
        val known = BooleanArray(ids.size)
        for (index in ids.indices) {
            val point = existing.points[ids[index]] ?: continue
            positions[2 * index] = (point.x - oldMeanX) * sourceNeighborDistance
            positions[2 * index + 1] = (point.y - oldMeanY) * sourceNeighborDistance
            known[index] = true
        }
        val neighbors = Array(ids.size) { mutableListOf<Int>() }
        for (edge in graph.weight.indices) {
            neighbors[graph.from[edge]].add(graph.to[edge])
            neighbors[graph.to[edge]].add(graph.from[edge])
        }
        // New points start at the mean of their already placed neighbors
        ids.indices.filter { !known[it] }.forEach { index ->
            val neighborIds = neighbors[index].filter(known::get)
            // This is a single pass over known points only. A new point with no known neighbor
            // stays at (0, 0), which is the old mean, and new points placed here do not seed other
            // new points.
            if (neighborIds.isNotEmpty()) {
                positions[2 * index] = neighborIds.sumOf { positions[2 * it] } / neighborIds.size
                positions[2 * index + 1] = neighborIds.sumOf { positions[2 * it + 1] } / neighborIds.size
            }
        }
    }

    /**
     * Centers the positions, scales them so the median nearest-neighbor gap becomes
     * SPACING_FRACTION, and rounds to four decimals. The median is returned for relaxPositions to
     * read back later.
     */
    private fun buildLayout(ids: List<Long>, positions: DoubleArray): SoundMapLayoutResult {
        val count = ids.size
        val centerX = (0 until count).sumOf { positions[2 * it] } / count
        val centerY = (0 until count).sumOf { positions[2 * it + 1] } / count
        // Samples about 2000 points for the statistic: 5000 points give step 2 and 2500 samples,
        // and under 4000 points every point is used. Each sampled point is still compared with all
        // points.
        val step = max(1, count / 2000)
        val nearestDistances = mutableListOf<Double>()
        for (first in 0 until count step step) {
            var nearest = Double.POSITIVE_INFINITY
            for (second in 0 until count) {
                if (second == first) continue
                val dx = positions[2 * first] - positions[2 * second]
                val dy = positions[2 * first + 1] - positions[2 * second + 1]
                nearest = min(nearest, dx * dx + dy * dy)
            }
            nearestDistances.add(sqrt(nearest))
        }
        // With an even sample count this picks the upper middle value. A median of 0, as from many
        // coincident points, falls back to 1.0.
        val median = nearestDistances.sorted()[nearestDistances.size / 2].takeIf { it > 0.0 } ?: 1.0
        val finalScale = SPACING_FRACTION / median
        return SoundMapLayoutResult(
            ids.mapIndexed { index, id ->
                id to SoundMapPoint(
                    roundToFourDecimals((positions[2 * index] - centerX) * finalScale),
                    roundToFourDecimals((positions[2 * index + 1] - centerY) * finalScale)
                )
            }.toMap(),
            median
        )
    }

    private fun normalize(vector: DoubleArray): DoubleArray {
        val norm = sqrt(vector.sumOf { it * it })
        // A zero vector comes back as the same array, not a copy.
        return if (norm > 0.0) DoubleArray(vector.size) { vector[it] / norm } else vector
    }

    private fun squaredDistance(a: DoubleArray, b: DoubleArray): Double =
        a.indices.sumOf { index -> (a[index] - b[index]).let { delta -> delta * delta } }

    /**
     * Applies modified Gram-Schmidt to the first width columns in place. A column whose remainder
     * has a norm of at most 1e-12 is left unscaled. The returned array is the input array.
     */
    private fun orthonormalize(matrix: Array<DoubleArray>, width: Int): Array<DoubleArray> {
        val rows = matrix.size
        for (column in 0 until width) {
            for (previous in 0 until column) {
                var dot = 0.0
                for (row in 0 until rows) dot += matrix[row][column] * matrix[row][previous]
                for (row in 0 until rows) matrix[row][column] -= dot * matrix[row][previous]
            }
            val norm = sqrt((0 until rows).sumOf { row -> matrix[row][column] * matrix[row][column] })
            if (norm > 1e-12) {
                for (row in 0 until rows) matrix[row][column] /= norm
            }
        }
        return matrix
    }

    /** Jacobi eigenvalue iteration for a symmetric matrix. */
    private fun eigenDecompose(input: Array<DoubleArray>): Pair<DoubleArray, Array<DoubleArray>> {
        val size = input.size
        // Works on a copy, so the caller's matrix is not changed. vectors starts as the identity
        // and takes every rotation, so its columns end up as eigenvectors, matching the diagonal
        // of a.
        val a = Array(size) { input[it].copyOf() }
        val vectors = Array(size) { row -> DoubleArray(size) { column -> if (row == column) 1.0 else 0.0 } }
        // Runs up to 100 cyclic sweeps and returns early once the sum of squares above the
        // diagonal falls below 1e-22.
        repeat(100) {
            val offDiagonal = (0 until size).sumOf { row ->
                ((row + 1) until size).sumOf { column -> a[row][column] * a[row][column] }
            }
            if (offDiagonal < 1e-22) return Pair(DoubleArray(size) { a[it][it] }, vectors)
            for (row in 0 until size) {
                for (column in row + 1 until size) {
                    val value = a[row][column]
                    if (abs(value) < 1e-300) continue
                    val tau = (a[column][column] - a[row][row]) / (2.0 * value)
                    // Each rotation zeroes a[row][column]. The tangent is the smaller-magnitude
                    // root of t² + 2τt - 1 = 0, which keeps the rotation angle within 45 degrees.
                    val tangent = (if (tau >= 0.0) 1.0 else -1.0) / (abs(tau) + sqrt(tau * tau + 1.0))
                    val cosine = 1.0 / sqrt(tangent * tangent + 1.0)
                    val sine = tangent * cosine
                    // Rotating the columns and then the rows applies the transform on both sides;
                    // the third loop records the same rotation in vectors.
                    for (index in 0 until size) {
                        val rowValue = a[index][row]
                        val columnValue = a[index][column]
                        a[index][row] = cosine * rowValue - sine * columnValue
                        a[index][column] = sine * rowValue + cosine * columnValue
                    }
                    for (index in 0 until size) {
                        val rowValue = a[row][index]
                        val columnValue = a[column][index]
                        a[row][index] = cosine * rowValue - sine * columnValue
                        a[column][index] = sine * rowValue + cosine * columnValue
                    }
                    for (index in 0 until size) {
                        val rowValue = vectors[index][row]
                        val columnValue = vectors[index][column]
                        vectors[index][row] = cosine * rowValue - sine * columnValue
                        vectors[index][column] = sine * rowValue + cosine * columnValue
                    }
                }
            }
        }
        return Pair(DoubleArray(size) { a[it][it] }, vectors)
    }

    private fun Random.nextGaussian(): Double {
        // Uses the Box-Muller transform; u1 is floored at 1e-300 so ln never receives zero.
        val u1 = nextDouble().coerceAtLeast(1e-300)
        val u2 = nextDouble()
        return sqrt(-2.0 * ln(u1)) * cos(2.0 * PI * u2)
    }

    /**
     * Rounds half toward positive infinity. For example, 0.12345 scales to 1234.5, which floors to
     * 1235 after adding 0.5, giving 0.1235 up to floating-point error.
     */
    private fun roundToFourDecimals(value: Double): Double = floor(value * 10_000.0 + 0.5) / 10_000.0

    /**
     * Parallel arrays with one index per undirected edge. from holds the smaller point index, and
     * edges are ordered by (from, to).
     */
    private class EdgeList(
        val from: IntArray,
        val to: IntArray,
        val weight: DoubleArray
    )
}
