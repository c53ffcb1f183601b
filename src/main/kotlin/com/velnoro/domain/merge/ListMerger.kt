/*
 * Groups music lists from different platforms into merge clusters and scores each cluster. merge
 * seeds a union-find with one platform set per candidate and first joins lists that share a
 * linkGroupId. It then builds name-similarity and shared-track edges, keyed by packed index pairs,
 * and combines them into matches scoring at least 80. Those matches are accepted greedily in
 * descending score, and any union that would put two lists of one platform in a cluster is
 * refused. platformsByRoot must stay keyed by current union-find roots, which is why every union
 * goes through mergeGroups.
 */
package com.velnoro.domain.merge

import kotlin.math.floor

object ListMerger {

    /**
     * Sorting makes the key independent of argument order: pairKey("b", "a") and pairKey("a", "b")
     * both give "a|b".
     */
    fun pairKey(keyA: String, keyB: String): String = listOf(keyA, keyB).sorted().joinToString("|")

    /**
     * Yields every unordered pair among the distinct keys, so three keys give three pair keys and
     * fewer than two give an empty set.
     */
    fun pairKeys(dismissedKeys: Collection<String>): Set<String> {
        val keys = dismissedKeys.distinct()
        return buildSet {
            for (i in keys.indices) {
                for (j in i + 1 until keys.size) {
                    add(pairKey(keys[i], keys[j]))
                }
            }
        }
    }

    /**
     * Score tiers are 100 for trimmed case-insensitive equality and 95 for equal non-empty
     * normalised text. Otherwise it is 0 when the digit runs differ or the shorter normalised text
     * is under 4 chars, else an edit-distance ratio. Example: lengths 8 and 8 with distance 2 give
     * (1 - 2/8) * 100 = 75.
     */
    fun similarityScore(nameA: String, nameB: String): Int {
        if (nameA.trim().equals(nameB.trim(), ignoreCase = true)) return 100

        val a = normalizeText(nameA)
        val b = normalizeText(nameB)
        if (a == b && a.isNotEmpty()) return 95

        val numbersA = extractNumbers(a)
        val numbersB = extractNumbers(b)
        // Digit runs are compared in order, so "mix 2" and "mix 3" score 0 however close the rest
        // is.
        if (numbersA != numbersB) return 0
        if (minOf(a.length, b.length) < 4) return 0

        val distance = levenshtein(a, b)
        val maxLen = maxOf(a.length, b.length)
        val score = (1.0 - distance.toDouble() / maxLen) * 100
        // The cap of 94 keeps fuzzy matches below 95, so the SameName reason in buildCandidates
        // comes only from equal names.
        return floor(score).toInt().coerceIn(0, 94)
    }

    /**
     * Example: name 90 and track 70 with both lists non-empty give floor(45 + 35) = 80. A
     * name-only match, where a list has no tracks, is capped at 80. When both lists hold at least
     * 3 tracks, the track score alone can carry the result, e.g. name 0 and track 85 give 85.
     */
    fun combinedScore(
        nameScore: Int,
        trackScore: Int,
        bothNonEmpty: Boolean,
        bothAboveThreshold: Boolean,
    ): Int {
        val base = when {
            nameScore == 0 -> 0
            bothNonEmpty -> floor(0.5 * nameScore + 0.5 * trackScore).toInt()
            else -> minOf(nameScore, 80)
        }
        return maxOf(base, if (bothAboveThreshold) trackScore else 0)
    }

    /**
     * Jaccard percentage of the two sets, forced to 0 when either has fewer than 3 ids. Example: 4
     * and 4 ids sharing 3 give 3/5 = 60.
     */
    fun sharedTrackScore(a: Set<Long>, b: Set<Long>): Int {
        if (a.size < 3 || b.size < 3) return 0
        val intersection = a.count { it in b }
        if (intersection == 0) return 0
        val union = a.size + b.size - intersection
        return floor(intersection.toDouble() / union * 100).toInt()
    }

    fun merge(
        candidates: List<ListCombineCandidate>,
        dismissedPairKeys: Set<String>,
    ): List<ListCombineGroup> {
        // A single candidate cannot form a pair.
        if (candidates.size < 2) return emptyList()

        val uf = UnionFind(candidates.size)
        // Every index starts as its own root, holding just its own platform.
        val platformsByRoot =
            HashMap<Int, Set<String>>(candidates.size).apply {
                for (idx in candidates.indices) put(idx, mutableSetOf(candidates[idx].platform))
            }

        // Lists sharing a linkGroupId are unioned before any scored edge. This path does not
        // check platforms.
        linkSameIds(candidates, uf, platformsByRoot)
        // Both edge maps are keyed by packIndices, so the same pair lines up across them.
        val nameEdges = nameSimilarityEdges(candidates, dismissedPairKeys)
        val trackEdges = sharedTrackEdges(candidates, dismissedPairKeys)
        val accepted =
            buildCandidates(candidates, nameEdges, trackEdges).acceptNonConflicting(uf, platformsByRoot)

        // Ties on confidence fall back to joinedKeys, which keeps the output order stable between
        // runs.
        return buildClusters(candidates, uf, accepted)
            .sortedWith(
                compareByDescending<ListCombineGroup> { it.confidencePercent }
                    .thenBy { it.joinedKeys },
            )
    }

    private fun linkSameIds(
        candidates: List<ListCombineCandidate>,
        uf: UnionFind,
        platformsByRoot: HashMap<Int, Set<String>>,
    ) {
        // Candidates without a linkGroupId are skipped, and each remaining index in a group is
        // joined to the group's first index.
        candidates.indices
            .mapNotNull { idx -> candidates[idx].linkGroupId?.let { it to idx } }
            .groupBy({ it.first }, { it.second })
            .values
            .forEach { indices ->
                for (i in 1 until indices.size) mergeGroups(uf, platformsByRoot, indices[0], indices[i])
            }
    }

    private fun nameSimilarityEdges(
        candidates: List<ListCombineCandidate>,
        dismissedPairKeys: Set<String>,
    ): Map<Long, Int> {
        // The groups come back sorted by ascending normalised length, and
        // addSimilarNormalisedEdges relies on that order for its early break.
        val eligible = buildNormalisedGroups(candidates)
        val edges = HashMap<Long, Int>()

        // Same-group pairs and cross-group pairs never share a packed key, so the second pass
        // cannot overwrite the first.
        addSameNormalisedEdges(eligible, candidates, dismissedPairKeys, edges)
        addSimilarNormalisedEdges(eligible, candidates, dismissedPairKeys, edges)

        return edges
    }

    private fun buildNormalisedGroups(candidates: List<ListCombineCandidate>): List<NormalisedGroup> =
        candidates
            .mapIndexed { idx, candidate -> normalizeText(candidate.name) to idx }
            .groupBy({ it.first }, { it.second })
            .map { (name, indices) -> NormalisedGroup(name, indices) }
            .sortedBy { it.normalised.length }

    private fun addSameNormalisedEdges(
        groups: List<NormalisedGroup>,
        candidates: List<ListCombineCandidate>,
        dismissedPairKeys: Set<String>,
        edges: HashMap<Long, Int>,
    ) {
        groups.forEach { group ->
            for (i in group.indices.indices) {
                for (j in i + 1 until group.indices.size) {
                    val a = minOf(group.indices[i], group.indices[j])
                    val b = maxOf(group.indices[i], group.indices[j])
                    if (!canLink(candidates[a], candidates[b], dismissedPairKeys)) continue
                    // Within one group the score is 100 or 95, except for empty normalised text.
                    // There only a case-insensitive raw match scores, and the rest fall to 0 and
                    // get no edge.
                    val score = similarityScore(candidates[a].name, candidates[b].name)
                    if (score > 0) edges[packIndices(a, b)] = score
                }
            }
        }
    }

    private fun addSimilarNormalisedEdges(
        groups: List<NormalisedGroup>,
        candidates: List<ListCombineCandidate>,
        dismissedPairKeys: Set<String>,
        edges: HashMap<Long, Int>,
    ) {
        for (i in groups.indices) {
            // Mirrors the 4-char floor in similarityScore, and since later groups are never
            // shorter, only the shorter side needs checking.
            if (groups[i].normalised.length < 4) continue
            // Example: from length 10, length 12 is still tried (960 <= 1000) but length 13 ends
            // the loop (1040 > 1000).
            for (j in i + 1 until groups.size) {
                // Groups are sorted by length; once the length ratio exceeds 100:80 no later group can reach 80.
                if (groups[j].normalised.length.toLong() * 80 > groups[i].normalised.length.toLong() * 100) break
                if (extractNumbers(groups[i].normalised) != extractNumbers(groups[j].normalised)) continue

                val distance = levenshtein(groups[i].normalised, groups[j].normalised)
                // groups[j] is the longer text, so this matches the maxLen ratio in
                // similarityScore. Example: lengths 10 and 12 with distance 2 give floor(83.3) =
                // 83.
                val score = floor((1.0 - distance.toDouble() / groups[j].normalised.length) * 100).toInt().coerceIn(0, 94)
                if (score < 80) continue

                // Every linkable cross pair between the two groups gets the same score.
                for (a in groups[i].indices) {
                    for (b in groups[j].indices) {
                        if (canLink(candidates[a], candidates[b], dismissedPairKeys)) {
                            edges[packIndices(a, b)] = score
                        }
                    }
                }
            }
        }
    }

    private fun sharedTrackEdges(
        candidates: List<ListCombineCandidate>,
        dismissedPairKeys: Set<String>,
    ): Map<Long, Int> {
        // Only lists with at least 3 tracks are indexed, matching the bothAboveThreshold condition
        // used later.
        val indicesByTrackId =
            HashMap<Long, MutableList<Int>>().apply {
                candidates.indices
                    .filter { candidates[it].trackIds.size >= 3 }
                    .forEach { idx ->
                        candidates[idx].trackIds.forEach { trackId ->
                            getOrPut(trackId) { mutableListOf() }.add(idx)
                        }
                    }
            }

        val intersections = HashMap<Long, Int>()
        // Each track id listed under both indices of a pair adds one to that pair's count, which
        // then serves as the intersection size.
        indicesByTrackId.values.forEach { indices ->
            for (i in indices.indices) {
                for (j in i + 1 until indices.size) {
                    val packed = packIndices(minOf(indices[i], indices[j]), maxOf(indices[i], indices[j]))
                    intersections[packed] = (intersections[packed] ?: 0) + 1
                }
            }
        }

        return HashMap<Long, Int>().apply {
            intersections.forEach { (packed, intersection) ->
                val first = unpackFirst(packed)
                val second = unpackSecond(packed)
                if (!canLink(candidates[first], candidates[second], dismissedPairKeys)) return@forEach
                // Example: 5 and 4 tracks sharing 3 give union 6 and score 50.
                val union = candidates[first].trackIds.size + candidates[second].trackIds.size - intersection
                val score = if (union <= 0) 0 else floor(intersection.toDouble() / union * 100).toInt()
                if (score > 0) put(packed, score)
            }
        }
    }

    private fun buildCandidates(
        candidates: List<ListCombineCandidate>,
        nameEdges: Map<Long, Int>,
        trackEdges: Map<Long, Int>,
    ): List<MergeMatch> =
        buildList {
            (nameEdges.keys + trackEdges.keys).forEach { packed ->
                val first = unpackFirst(packed)
                // Keys come from the union of both maps, so each pair is scored once.
                val second = unpackSecond(packed)
                val nameScore = nameEdges[packed] ?: 0
                val firstTracks = candidates[first].trackIds
                val secondTracks = candidates[second].trackIds
                val bothNonEmpty = firstTracks.isNotEmpty() && secondTracks.isNotEmpty()
                val bothAboveThreshold = firstTracks.size >= 3 && secondTracks.size >= 3
                // When a list has fewer than 3 tracks there is no track edge. A name-matched pair
                // still gets a direct ratio, e.g. 2 and 2 tracks sharing 2 give 100.
                val trackScore =
                    trackEdges[packed]
                        ?: if (nameScore > 0 && bothNonEmpty && !bothAboveThreshold) {
                            sharedTrackRatio(candidates[first], candidates[second])
                        } else {
                            0
                        }
                val score = combinedScore(nameScore, trackScore, bothNonEmpty, bothAboveThreshold)
                // Matches scoring under 80 are dropped here.
                if (score < 80) return@forEach

                val reasons = mutableSetOf<ListCombineMatchReason>()
                // Reasons come from the component scores, not the combined one, so one match can
                // carry several reasons.
                if (nameScore >= 95) reasons += ListCombineMatchReason.SameName
                if (nameScore in 80..94) reasons += ListCombineMatchReason.SimilarName
                if (trackScore >= 80) reasons += ListCombineMatchReason.SharedTracks
                add(MergeMatch(first, second, score, reasons))
            }
        }

    /**
     * Matches are taken in descending score, with ties broken by packed pair, and the union-find
     * is mutated inside the filter. Each acceptance therefore changes the roots and platform sets
     * that later matches are checked against.
     */
    private fun List<MergeMatch>.acceptNonConflicting(
        uf: UnionFind,
        platformsByRoot: HashMap<Int, Set<String>>,
    ): List<MergeMatch> =
        sortedWith(
            compareByDescending<MergeMatch> { it.score }.thenBy { packIndices(it.first, it.second) },
        ).filter { match ->
            val rootA = uf.find(match.first)
            val rootB = uf.find(match.second)
            // Pairs already in one cluster are dropped, including pairs joined earlier through
            // linkGroupId.
            if (rootA == rootB) return@filter false
            val platformsA = platformsByRoot[rootA].orEmpty()
            val platformsB = platformsByRoot[rootB].orEmpty()
            // A cluster may hold at most one list per platform.
            if (platformsA.any { it in platformsB }) return@filter false
            mergeGroups(uf, platformsByRoot, match.first, match.second)
            true
        }

    private fun buildClusters(
        candidates: List<ListCombineCandidate>,
        uf: UnionFind,
        acceptedMatches: List<MergeMatch>,
    ): List<ListCombineGroup> {
        // Roots are read after all unions, and both ends of an accepted match share one root, so
        // grouping by first is enough.
        val matchesByRoot =
            acceptedMatches.groupBy { match -> uf.find(match.first) }
        val indicesByRoot =
            candidates.indices.groupBy { idx -> uf.find(idx) }
        // Only roots with at least one accepted match become a group, so clusters formed only
        // through linkGroupId are not returned. Confidence is the weakest accepted link.
        return matchesByRoot.map { (root, rootMatches) ->
            val clusterCandidates = indicesByRoot.getValue(root).map { candidates[it] }
            ListCombineGroup(
                keys = clusterCandidates.map { it.key }.sorted(),
                confidencePercent = rootMatches.minOf { it.score },
                reasons = rootMatches.flatMap { it.reasons }.toSet(),
                sharedTrackCount = countSharedTrackIds(clusterCandidates),
            )
        }
    }

    /**
     * Counts track ids held by at least two lists in the cluster.
     */
    private fun countSharedTrackIds(candidates: List<ListCombineCandidate>): Int {
        val trackFrequency = HashMap<Long, Int>()
        candidates.forEach { candidate ->
            candidate.trackIds.forEach { trackId ->
                trackFrequency[trackId] = (trackFrequency[trackId] ?: 0) + 1
            }
        }
        return trackFrequency.values.count { it >= 2 }
    }

    /**
     * A pair links only across platforms, only when it is not already joined by a shared
     * linkGroupId, and only when it is not in the dismissed set.
     */
    private fun canLink(
        left: ListCombineCandidate,
        right: ListCombineCandidate,
        dismissedPairKeys: Set<String>,
    ): Boolean {
        if (left.platform == right.platform) return false
        val leftGroupId = left.linkGroupId
        if (leftGroupId != null && leftGroupId == right.linkGroupId) return false
        return pairKey(left.key, right.key) !in dismissedPairKeys
    }

    /**
     * Keeps platformsByRoot in step with the union-find, with the merged root owning the union of
     * both platform sets and the absorbed root's entry removed.
     */
    private fun mergeGroups(
        uf: UnionFind,
        platformsByRoot: HashMap<Int, Set<String>>,
        a: Int,
        b: Int,
    ) {
        val rootA = uf.find(a)
        val rootB = uf.find(b)
        if (rootA == rootB) return
        val mergedRoot = uf.union(a, b)
        val droppedRoot = if (mergedRoot == rootA) rootB else rootA
        platformsByRoot[mergedRoot] =
            (platformsByRoot[rootA].orEmpty() + platformsByRoot[rootB].orEmpty()).toMutableSet()
        if (droppedRoot != mergedRoot) platformsByRoot.remove(droppedRoot)
    }

    /**
     * Returns 0 when both lists are empty, avoiding a division by zero.
     */
    private fun sharedTrackRatio(left: ListCombineCandidate, right: ListCombineCandidate): Int {
        val intersection = left.trackIds.count { it in right.trackIds }
        val union = left.trackIds.size + right.trackIds.size - intersection
        return if (union == 0) 0 else floor(intersection.toDouble() / union * 100).toInt()
    }

    /**
     * Leading zeros count, so "07" and "7" are treated as different numbers.
     */
    private fun extractNumbers(value: String): List<String> =
        Regex("\\d+").findAll(value).map { it.value }.toList()

    // Packs an unordered index pair into one Long: smaller index in the high 32 bits, larger in the low.
    private fun packIndices(a: Int, b: Int): Long {
        val first = minOf(a, b).toLong()
        val second = maxOf(a, b).toLong()
        return (first shl 32) or (second and 0xffff_ffffL)
    }

    /**
     * Recovers the smaller index from the high 32 bits.
     */
    private fun unpackFirst(packed: Long): Int = (packed ushr 32).toInt()

    /**
     * Recovers the larger index from the low 32 bits.
     */
    private fun unpackSecond(packed: Long): Int = (packed and 0xffff_ffffL).toInt()

    private data class NormalisedGroup(
        val normalised: String,
        val indices: List<Int>,
    )

    private data class MergeMatch(
        val first: Int,
        val second: Int,
        val score: Int,
        val reasons: Set<ListCombineMatchReason>,
    )

    /**
     * rank starts at 1 and is summed on every union, so it holds component size, and the larger
     * component becomes the root.
     */
    private class UnionFind(size: Int) {
        private val parent = IntArray(size) { it }
        private val rank = IntArray(size) { 1 }

        // The first loop finds the root and the second repoints every node on the path straight to
        // it, which keeps later lookups short.
        fun find(x: Int): Int {
            var root = x
            while (parent[root] != root) root = parent[root]
            var current = x
            while (parent[current] != root) {
                val next = parent[current]
                parent[current] = root
                current = next
            }
            return root
        }

        // Returns the surviving root, which mergeGroups uses to decide which platform entry to
        // keep.
        fun union(a: Int, b: Int): Int {
            val rootA = find(a)
            val rootB = find(b)
            if (rootA == rootB) return rootA
            return if (rank[rootA] >= rank[rootB]) {
                parent[rootB] = rootA
                rank[rootA] += rank[rootB]
                rootA
            } else {
                parent[rootA] = rootB
                rank[rootB] += rank[rootA]
                rootB
            }
        }
    }
}
