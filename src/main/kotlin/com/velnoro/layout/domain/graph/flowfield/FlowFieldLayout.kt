/*
 * Turns a co-occurrence graph into anchor positions and then places tracks around those anchors.
 * anchorsFor seeds a force-directed embedding from params.seed, puts it in a canonical orientation
 * and scale, then clamps it. layout places each track at a weighted mean of its curation-list
 * anchors plus hash jitter, optionally relaxes overlaps, and returns drift budgets. placeOrphans
 * puts tracks that have no anchor on a ring outside the placed cloud. Vector and SitedTrack
 * coordinates are changed in place throughout, so the helpers must run in the order the callers
 * use.
 */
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
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max

/**
 * Computes the deterministic 2D layout for the co-occurrence graph: emits one [FlowFieldAnchor]
 * per graph node, positioned by a deterministic force-directed embedding.
 */
fun anchorsFor(
    graph: Cooccurrence,
    params: FlowFieldLayoutParams,
): List<FlowFieldAnchor> {
    // An empty graph returns before the require, so it never fails on a non-FORCE method.
    if (graph.nodes.isEmpty()) return emptyList()
    require(params.embedding.method == EmbeddingMethod.FORCE)

    val learnedPositions = initialPositions(graph, params)
    val positions = learnedPositions
    // positions is the same list as learnedPositions, so this call and the clamp rewrite the
    // learned coordinates in place.
    alignToPrincipalAxes(positions, graph.nodes)
    // Keep the whole constellation within maxAnchorRadius of the origin. A non-positive
    // maxAnchorRadius disables the clamp.
    clampToRadius(positions, params.embedding.maxAnchorRadius)

    // Anchors keep graph.nodes order, and index pairs each node with the position computed for it.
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

/**
 * Scales only points outside the circle back onto it and keeps their direction; for example, with
 * radius 10 the point (12,16) has length 20, so factor 0.5 gives (6,8).
 */
private fun clampToRadius(
    points: MutableList<Vector>,
    radius: Double,
) {
    if (radius <= 0.0) return
    for (point in points) {
        val length = hypot(point.x, point.y)
        if (length > radius && length >= 1e-9) {
            val factor = radius / length
            point.x *= factor
            point.y *= factor
        }
    }
}

/**
 * The seeded Random makes the start, and so the whole layout, repeat for equal seeds. Taking sqrt
 * of nextDouble spreads points evenly by area over a disc of radius idealEdgeLength·√n; with
 * length 2 and 4 nodes, that radius is 4.
 */
private fun initialPositions(graph: Cooccurrence, params: FlowFieldLayoutParams): MutableList<Vector> {
    val nodes = graph.nodes
    val embedding = params.embedding
    val random = Random(params.seed)
    val initialSpread = embedding.idealEdgeLength * sqrt(nodes.size.toDouble())
    val positions = MutableList(nodes.size) {
        val radius = initialSpread * sqrt(random.nextDouble())
        val angle = random.nextDouble() * 2.0 * PI
        Vector(radius * cos(angle), radius * sin(angle))
    }

    val indexById = nodes.mapIndexed { index, node -> node.id to index }.toMap()
    val epsilon = 1.0e-6
    val initialStep = embedding.idealEdgeLength * 0.5

    // Each iteration adds repulsion, spring and centering forces into a fresh force list, then
    // moves the nodes, then runs a separation pass.
    repeat(embedding.iterations) { iteration ->
        val force = MutableList(nodes.size) { Vector(0.0, 0.0) }

        for (i in nodes.indices) {
            for (j in i + 1 until nodes.size) {
                var dx = positions[i].x - positions[j].x
                var dy = positions[i].y - positions[j].y
                var distance = hypot(dx, dy)
                // Coincident nodes get an offset based on their index difference, so they separate
                // in the same direction on every run instead of dividing by zero.
                if (distance < epsilon) {
                    dx = epsilon * (i - j)
                    dy = epsilon
                    distance = hypot(dx, dy)
                }

                // Strength is repulsion·L²/d, so halving the distance between two nodes doubles
                // the push between them.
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
            // getValue throws if an edge names an id that is not among the nodes.
            val sourceIndex = indexById.getValue(edge.a)
            val targetIndex = indexById.getValue(edge.b)
            val dx = positions[sourceIndex].x - positions[targetIndex].x
            val dy = positions[sourceIndex].y - positions[targetIndex].y
            var distance = hypot(dx, dy)
            if (distance == 0.0) distance = epsilon

            // The rest length is idealEdgeLength scaled by edge.distance. A stretched spring gives
            // a positive strength that pulls the endpoints together, and a compressed one pushes
            // them apart; similarity scales the spring by 0.5 + similarity.
            val target = embedding.idealEdgeLength * edge.distance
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

        // Pulls each node toward the unweighted mean position, in proportion to its distance from
        // that mean.
        if (embedding.centering > 0.0) {
            val meanX = positions.sumOf { it.x } / nodes.size
            val meanY = positions.sumOf { it.y } / nodes.size
            for (index in nodes.indices) {
                force[index].x += (meanX - positions[index].x) * embedding.centering
                force[index].y += (meanY - positions[index].y) * embedding.centering
            }
        }

        // Diminishing step: a hard per-iteration movement cap, annealed toward zero.
        val maxStep = initialStep * (1.0 - iteration.toDouble() / embedding.iterations)
        // Each node moves along its force direction by the smaller of the force magnitude and
        // maxStep. With maxStep 2, a force of 3 moves the node 2 and a force of 0.5 moves it 0.5.
        for (index in nodes.indices) {
            val magnitude = hypot(force[index].x, force[index].y)
            // With zero force, the epsilon denominator keeps the division finite, and the zero
            // components leave the node where it is.
            val denominator = if (magnitude == 0.0) epsilon else magnitude
            val step = min(denominator, maxStep)
            positions[index].x += force[index].x / denominator * step
            positions[index].y += force[index].y / denominator * step
        }

        // Push apart every pair that is closer than `minSeparation` × ideal length.
        // No-op once all pairs are far enough apart.
        val floor = embedding.minSeparation * embedding.idealEdgeLength
        if (floor > 0.0) {
            // Pushes are collected before any node moves, so the result does not depend on the
            // order pairs are visited.
            val push = MutableList(nodes.size) { Vector(0.0, 0.0) }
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
                // Each node of the pair moves half the shortfall, so a pair with no other
                // neighbours ends exactly at floor.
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
    // A zero total weight is replaced by 1 to avoid dividing by zero; the centroid is then the
    // origin.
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
    // Half the atan2 of the weighted second moments gives the principal axis. For points along
    // y=x, sxx equals syy and sxy is positive, so the angle is π/4 and (1,1) rotates to (√2, 0) on
    // the x axis.
    val angle = 0.5 * atan2(2.0 * sxy, sxx - syy)
    val cosA = cos(angle)
    val sinA = sin(angle)
    for (point in points) {
        val x = point.x * cosA + point.y * sinA
        val y = -point.x * sinA + point.y * cosA
        point.x = x
        point.y = y
    }

    // Keeps the heaviest node; on equal weight, the smaller id wins.
    val pivot = (1 until nodes.size).fold(0) { best, candidate ->
        when {
            weights[candidate] > weights[best] -> candidate
            weights[candidate] == weights[best] && nodes[candidate].id < nodes[best].id -> candidate
            else -> best
        }
    }
    // Below 1e-9 the pivot counts as lying on the x axis, so the sign of the y skewness chooses
    // the flip instead.
    val flipVertical = if (abs(points[pivot].y) > 1.0e-9) {
        points[pivot].y < 0.0
    } else {
        thirdMoment(points, weights, useX = false) < 0.0
    }
    if (flipVertical) points.forEach { it.y = -it.y }

    // The horizontal sign has no fallback, so a skewness of exactly zero leaves x unflipped.
    if (thirdMoment(points, weights, useX = true) < 0.0) points.forEach { it.x = -it.x }
}

/**
 * The weighted sum of cubed coordinates is negative when the heavier tail lies on the negative
 * side.
 */
private fun thirdMoment(
    points: List<Vector>,
    weights: List<Double>,
    useX: Boolean,
): Double {
    var moment = 0.0
    for (index in points.indices) {
        val coord = if (useX) points[index].x else points[index].y
        moment += weights[index] * coord * coord * coord
    }
    return moment
}

/**
 * Only curation lists that have an anchor contribute. A track listed by several lists collects
 * each list's anchor, and a track with none becomes an orphan. Drift budgets are built after
 * sorting, so index i matches tracks[i]; for example, radius 4 with driftRadius 0.5 gives 2, or
 * 1.5 when driftCap is 1.5.
 */
fun layout(snapshot: FlowFieldSnapshot, anchors: List<FlowFieldAnchor>, params: FlowFieldLayoutParams): TrackPlacement {
    val anchorByListId = anchors.associateBy { it.listId }
    val anchorsByTrackId = HashMap<String, MutableList<FlowFieldAnchor>>()
    for (list in snapshot.lists) {
        if (!list.kind.isCuration) continue
        val anchor = anchorByListId[list.id] ?: continue
        for (trackId in list.trackIds) {
            anchorsByTrackId.getOrPut(trackId) { mutableListOf() }.add(anchor)
        }
    }
    val placedTracks = mutableListOf<SitedTrack>()
    val orphanIds = mutableListOf<String>()
    for (track in snapshot.tracks) {
        val touching = anchorsByTrackId[track.id]
        if (touching.isNullOrEmpty()) {
            orphanIds += track.id
            continue
        }
        placedTracks += placeTrack(track.id, touching, params)
    }
    if (params.placement.relaxationPasses > 0) relaxOverlaps(placedTracks, params)
    placedTracks.sortBy { it.id }
    orphanIds.sort()
    val tracks = placedTracks.map { FlowFieldPoint(it.id, it.x.round4(), it.y.round4()) }
    val driftBudgets = DoubleArray(placedTracks.size) { index ->
        val base = placedTracks[index].radius * params.flow.driftRadius
        if (params.flow.driftCap > 0) min(base, params.flow.driftCap) else base
    }
    return TrackPlacement(tracks, orphanIds, driftBudgets)
}

private fun placeTrack(id: String, anchors: List<FlowFieldAnchor>, params: FlowFieldLayoutParams): SitedTrack {
    // Sorting is by ascending mass and then listId, so take keeps the topK lightest anchors.
    val ranked = anchors.sortedWith(compareBy({ it.mass }, { it.listId })).take(params.placement.topK)
    var accWeight = 0.0
    var accX = 0.0
    var accY = 0.0
    for (anchor in ranked) {
        // Each anchor's pull shrinks with the log of its mass.
        val weight = 1.0 / ln(1.0 + max(anchor.mass, 1))
        accWeight += weight
        accX += weight * anchor.x
        accY += weight * anchor.y
    }
    // Low 16 bits of the id hash give the jitter angle, the next 16 bits its distance.
    val hash = FlowFieldHashes.fnv1aHash(id).toUInt()
    val angle = (hash and 0xFFFFu).toDouble() / 65536.0 * 2.0 * PI
    // Taking sqrt of the fraction spreads jitter evenly over a disc whose radius is jitterRadius
    // times the lightest ranked anchor's radius.
    val jitter = params.placement.jitterRadius * ranked.first().radius * sqrt(((hash shr 16) and 0xFFFFu).toDouble() / 65536.0)
    return SitedTrack(id, accX / accWeight + jitter * cos(angle), accY / accWeight + jitter * sin(angle), ranked.first().radius)
}

/**
 * The grid is rebuilt at the start of each pass but not during it, so tracks moved earlier in a
 * pass stay listed in their old cells. The id check handles each pair from its smaller-id side
 * only.
 */
private fun relaxOverlaps(startTracks: List<SitedTrack>, params: FlowFieldLayoutParams) {
    val cellSize = params.placement.relaxationRadius * params.embedding.idealEdgeLength
    if (cellSize <= 0) return
    val tracks = startTracks.sortedBy { it.id }
    for (pass in 0 until params.placement.relaxationPasses) {
        val grid = HashMap<Pair<Int, Int>, MutableList<SitedTrack>>()
        for (t in tracks) grid.getOrPut(cellOf(cellSize, t.x, t.y)) { mutableListOf() }.add(t)
        for (track in tracks) {
            val gx = floor(track.x / cellSize).toInt()
            val gy = floor(track.y / cellSize).toInt()
            // Push apart each pair closer than one cell, visiting every pair once.
            for (dx in -1..1) for (dy in -1..1) for (other in grid[gx + dx to gy + dy].orEmpty()) {
                if (other === track || other.id <= track.id) continue
                var nx = track.x - other.x
                var ny = track.y - other.y
                val delta = kotlin.math.hypot(nx, ny)
                if (delta >= cellSize) continue
                // Coincident tracks are pushed apart along the x axis by a fixed unit direction.
                if (delta < 1e-9) {
                    nx = 1e-6
                    ny = 0.0
                }
                val distance = if (delta < 1e-9) 1e-6 else delta
                val push = (cellSize - delta) / 2.0
                track.x += nx / distance * push
                track.y += ny / distance * push
                other.x -= nx / distance * push
                other.y -= ny / distance * push
            }
        }
    }
}

/**
 * The centre is the unweighted mean of the points, or the origin when there are none. The base
 * radius is roughly the 90th-percentile distance from that centre: with 10 radii the index is
 * min(9, 9), the largest, and with 20 it is index 18. Each orphan lands between ringGap and
 * ringGap + ringSpread, at angles and radii hashed from prefixed ids, so placement ignores input
 * order.
 */
fun placeOrphans(orphanIds: List<String>, trackPoints: List<Pair<Double, Double>>, params: FlowFieldLayoutParams): List<FlowFieldPoint> {
    val centerX = if (trackPoints.isEmpty()) 0.0 else trackPoints.sumOf { it.first } / trackPoints.size
    val centerY = if (trackPoints.isEmpty()) 0.0 else trackPoints.sumOf { it.second } / trackPoints.size
    val radii = trackPoints.map { (x, y) -> hypot(x - centerX, y - centerY) }.sorted()
    val baseRadius = if (radii.isEmpty()) 0.0 else radii[min(radii.size - 1, floor(radii.size * 0.9).toInt())]
    // The 0.0001 floor keeps the ring radii positive when idealEdgeLength is zero or negative.
    val spacing = max(params.embedding.idealEdgeLength, 0.0001)
    val ringGap = max(baseRadius + spacing * params.placement.orphanRingGap, spacing * 1.5)
    val ringSpread = max(baseRadius * 0.12, spacing * 2.0)
    return orphanIds.sorted().map { trackId ->
        val angleHash = FlowFieldHashes.mixHash(FlowFieldHashes.fnv1aHash("orphan-angle:$trackId")).toUInt()
        val radiusHash = FlowFieldHashes.mixHash(FlowFieldHashes.fnv1aHash("orphan-radius:$trackId")).toUInt()
        // Dividing by 2^32 maps the unsigned 32-bit hash into [0, 1).
        val angle = angleHash.toDouble() / 4294967296.0 * 2.0 * PI
        val radiusJitter = radiusHash.toDouble() / 4294967296.0 * ringSpread
        val radius = ringGap + radiusJitter
        FlowFieldPoint(trackId, (centerX + radius * cos(angle)).round4(), (centerY + radius * sin(angle)).round4())
    }
}

/**
 * floor sends negative coordinates to negative cells; with cellSize 1, x = -0.5 falls in cell -1,
 * not 0.
 */
private fun cellOf(cellSize: Double, x: Double, y: Double): Pair<Int, Int> =
    floor(x / cellSize).toInt() to floor(y / cellSize).toInt()
