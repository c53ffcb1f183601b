package com.velnoro.layout.domain.graph.flowfield

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Computes the deterministic 2D layout for the co-occurrence graph: emits one [FlowFieldAnchor]
 * per graph node, positioned by a deterministic force-directed embedding.
 */
fun anchorsFor(
    graph: Cooccurrence,
    params: FlowFieldLayoutParams,
): List<FlowFieldAnchor> {
    // An empty graph returns before the method check, so any method is accepted when there are no
    // nodes.
    if (graph.nodes.isEmpty()) return emptyList()
    // Only the force-directed method is supported; any other method throws
    // IllegalArgumentException.
    require(params.embedding.method == EmbeddingMethod.FORCE)

    val learnedPositions = initialPositions(graph, params)
    val positions = learnedPositions
    // Alignment runs before the clamp so the radius limit applies to the final, canonical
    // coordinates.
    alignToPrincipalAxes(positions, graph.nodes)
    // Keep the whole constellation within maxAnchorRadius of the origin. A non-positive
    // maxAnchorRadius disables the clamp.
    clampToRadius(positions, params.embedding.maxAnchorRadius)

    // positions[index] belongs to nodes[index]; every pass keeps that index order.
    return graph.nodes.mapIndexed { index, node ->
        FlowFieldAnchor(
            listId = node.id,
            x = positions[index].x.round4(),
            y = positions[index].y.round4(),
            mass = node.size,
            // Anchor radius grows with the square root of the node's size.
            radius = (params.embedding.anchorRadiusScale * sqrt(node.size.toDouble())).round4(),
        )
    }
}

private fun clampToRadius(
    points: MutableList<Vector>,
    radius: Double,
) {
    if (radius <= 0.0) return
    for (point in points) {
        val length = hypot(point.x, point.y)
        // The length floor prevents dividing by a near-zero length when the radius is tiny.
        if (length > radius && length >= 1e-9) {
            val factor = radius / length
            point.x *= factor
            point.y *= factor
        }
    }
}

/**
 * Same seed and graph give the same positions, because every random draw comes from SeededRandom.
 */
private fun initialPositions(graph: Cooccurrence, params: FlowFieldLayoutParams): MutableList<Vector> {
    val nodes = graph.nodes
    val embedding = params.embedding
    val random = Random(params.seed)
    val initialSpread = embedding.idealEdgeLength * sqrt(nodes.size.toDouble())
    val positions = MutableList(nodes.size) {
        // The square root spreads points evenly over the disc's area. For example, idealEdgeLength
        // 10 with 9 nodes gives a disc of radius 30.
        val radius = initialSpread * sqrt(random.nextDouble())
        val angle = random.nextDouble() * 2.0 * PI
        Vector(radius * cos(angle), radius * sin(angle))
    }

    val indexById = nodes.mapIndexed { index, node -> node.id to index }.toMap()
    val epsilon = 1.0e-6
    val initialStep = embedding.idealEdgeLength * 0.5

    repeat(embedding.iterations) { iteration ->
        val force = MutableList(nodes.size) { Vector(0.0, 0.0) }

        for (i in nodes.indices) {
            for (j in i + 1 until nodes.size) {
                var dx = positions[i].x - positions[j].x
                var dy = positions[i].y - positions[j].y
                var distance = hypot(dx, dy)
                if (distance < epsilon) {
                    // Points that coincide are split in a fixed, index-based direction, so the
                    // result stays reproducible.
                    dx = epsilon * (i - j)
                    dy = epsilon
                    distance = hypot(dx, dy)
                }

                val strength = embedding.repulsion * embedding.idealEdgeLength * embedding.idealEdgeLength / distance
                val ux = dx / distance
                val uy = dy / distance
                force[i].x += ux * strength
                force[i].y += uy * strength
                force[j].x -= ux * strength
                force[j].y -= uy * strength
            }
        }

        for (edge in graph.edges) {
            // An edge whose endpoint id is not a graph node throws here.
            val sourceIndex = indexById.getValue(edge.a)
            val targetIndex = indexById.getValue(edge.b)
            val dx = positions[sourceIndex].x - positions[targetIndex].x
            val dy = positions[sourceIndex].y - positions[targetIndex].y
            var distance = hypot(dx, dy)
            // A zero distance gives unit vectors of 0, so that spring adds no force in this
            // iteration.
            if (distance == 0.0) distance = epsilon

            val target = embedding.idealEdgeLength * edge.distance
            // The force is positive when the edge is longer than its target and pulls the ends
            // together. Higher similarity stiffens the spring.
            val strength = embedding.springStrength *
                (distance - target) *
                (0.5 + edge.similarity)

            val ux = dx / distance
            val uy = dy / distance
            force[sourceIndex].x -= ux * strength
            force[sourceIndex].y -= uy * strength
            force[targetIndex].x += ux * strength
            force[targetIndex].y += uy * strength
        }

        if (embedding.centering > 0.0) {
            // This uses an unweighted mean, unlike the size-weighted centroid used during
            // alignment.
            val meanX = positions.sumOf { it.x } / nodes.size
            val meanY = positions.sumOf { it.y } / nodes.size
            for (index in nodes.indices) {
                force[index].x += (meanX - positions[index].x) * embedding.centering
                force[index].y += (meanY - positions[index].y) * embedding.centering
            }
        }

        // Diminishing step: a hard per-iteration movement cap, annealed toward zero.
        val maxStep = initialStep * (1.0 - iteration.toDouble() / embedding.iterations)
        // A point moves by its force magnitude, capped at maxStep. With idealEdgeLength 10 and 100
        // iterations, the cap falls from 5 to 0.05 and never reaches zero.
        for (index in nodes.indices) {
            val magnitude = hypot(force[index].x, force[index].y)
            val denominator = if (magnitude == 0.0) epsilon else magnitude
            val step = min(denominator, maxStep)
            positions[index].x += force[index].x / denominator * step
            positions[index].y += force[index].y / denominator * step
        }

        // Push apart every pair that is closer than `minSeparation` × ideal length.
        // No-op once all pairs are far enough apart.
        val floor = embedding.minSeparation * embedding.idealEdgeLength
        if (floor > 0.0) {
            val push = MutableList(nodes.size) { Vector(0.0, 0.0) }
            // Each point in a pair takes half the overlap, so an isolated pair ends exactly floor
            // apart. Pushes are summed before they are applied, so pair order does not matter.
            for (i in nodes.indices) for (j in i + 1 until nodes.size) {
                var dx = positions[i].x - positions[j].x
                var dy = positions[i].y - positions[j].y
                var distance = hypot(dx, dy)
                if (distance >= floor) continue
                if (distance < epsilon) {
                    dx = epsilon * (i - j)
                    dy = epsilon
                    distance = hypot(dx, dy)
                }
                val overlap = (floor - distance) / 2.0
                push[i].x += dx / distance * overlap
                push[i].y += dy / distance * overlap
                push[j].x -= dx / distance * overlap
                push[j].y -= dy / distance * overlap
            }
            for (index in nodes.indices) {
                positions[index].x += push[index].x
                positions[index].y += push[index].y
            }
        }
    }

    return positions
}

/**
 * Canonicalises the embedding by removing its translation, rotation and reflection freedom.
 *
 * The points are centred on their size-weighted centroid and rotated to the principal axes.
 * The heaviest node (ties fall back to the smallest node id) then fixes the vertical sign,
 * falling back to the skewness of the y axis when it lies on the x axis; the skewness of the
 * x axis fixes the horizontal sign.
 */
private fun alignToPrincipalAxes(
    points: MutableList<Vector>,
    nodes: List<CooccurrenceNode>,
) {
    val weights = nodes.map { it.size.toDouble() }
    // If all weights are zero, this stops a division by zero and the centroid stays at the origin.
    val totalWeight = weights.sum().let { if (it == 0.0) 1.0 else it }

    var centroidX = 0.0
    var centroidY = 0.0
    for (index in points.indices) {
        centroidX += weights[index] * points[index].x
        centroidY += weights[index] * points[index].y
    }
    centroidX /= totalWeight
    centroidY /= totalWeight
    for (point in points) {
        point.x -= centroidX
        point.y -= centroidY
    }

    var sxx = 0.0
    var sxy = 0.0
    var syy = 0.0
    for (index in points.indices) {
        sxx += weights[index] * points[index].x * points[index].x
        sxy += weights[index] * points[index].x * points[index].y
        syy += weights[index] * points[index].y * points[index].y
    }
    // Rotating by this angle lines the major principal axis up with x.
    val angle = 0.5 * atan2(2.0 * sxy, sxx - syy)
    val cosA = cos(angle)
    val sinA = sin(angle)
    for (point in points) {
        val x = point.x * cosA + point.y * sinA
        val y = -point.x * sinA + point.y * cosA
        point.x = x
        point.y = y
    }

    val pivot = (1 until nodes.size).fold(0) { best, candidate ->
        when {
            weights[candidate] > weights[best] -> candidate
            weights[candidate] == weights[best] && nodes[candidate].id < nodes[best].id -> candidate
            else -> best
        }
    }
    val flipVertical = if (abs(points[pivot].y) > 1.0e-9) {
        points[pivot].y < 0.0
    } else {
        thirdMoment(points, weights, useX = false) < 0.0
    }
    if (flipVertical) points.forEach { it.y = -it.y }

    // The horizontal sign is chosen after the vertical flip; negating x leaves the y choices
    // unchanged.
    if (thirdMoment(points, weights, useX = true) < 0.0) points.forEach { it.x = -it.x }
}

private fun thirdMoment(
    points: List<Vector>,
    weights: List<Double>,
    useX: Boolean,
): Double {
    var moment = 0.0
    for (index in points.indices) {
        val coord = if (useX) points[index].x else points[index].y
        // The weighted sum of cubes is negative when the heavier tail lies on the negative side.
        moment += weights[index] * coord * coord * coord
    }
    return moment
}
