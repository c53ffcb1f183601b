/*
 * Checks FlowFieldArtifactFactory.buildArtifact on a 20-track snapshot. Each list that is not too
 * large becomes an anchor. Tracks in at least one anchored list are laid out, sorted by id, and
 * the rest are orphans. The output must be finite, must repeat for equal input and seed, and must
 * change with the seed. Snapshots with another version number are rejected.
 */
package com.velnoro.layout.domain.graph.flowfield

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class FlowFieldArtifactFactoryTest {
    private val params = FlowFieldLayoutParams.Default

    /** 20 tracks in four overlapping playlists and tags; t18 and t19 are in no list. */
    private fun snapshot(lists: List<FlowFieldSnapshotList> = curated) = FlowFieldSnapshot(
        geometryHash = "g1",
        tracks = (0 until 20).map { FlowFieldSnapshotTrack("t$it") },
        lists = lists,
    )

    /**
     * Each list holds 6 or 7 of the 20 tracks (at most 0.35), below the coverage limit. The lists
     * overlap in a ring: t4 and t5 join p:a to p:b, t8 and t9 join p:b to t:c, t12 and t13 join
     * t:c to t:d, and t0 joins t:d back to p:a.
     */
    private val curated = listOf(
        FlowFieldSnapshotList("p:a", FlowFieldListKind.PLAYLIST, (0..5).map { "t$it" }),
        FlowFieldSnapshotList("p:b", FlowFieldListKind.PLAYLIST, (4..9).map { "t$it" }),
        FlowFieldSnapshotList("t:c", FlowFieldListKind.TAG, (8..13).map { "t$it" }),
        FlowFieldSnapshotList("t:d", FlowFieldListKind.TAG, (12..17).map { "t$it" } + "t0"),
    )

    @Test
    fun `a small co-occurrence graph lays out every track at finite coordinates, the same each run`() {
        val factory = FlowFieldArtifactFactory()
        val artifact = factory.buildArtifact(snapshot(), params)

        assertEquals(setOf("p:a", "p:b", "t:c", "t:d"), artifact.anchors.map { it.listId }.toSet())
        // Ids compare as strings, so t10 sorts before t2.
        assertEquals((0..17).map { "t$it" }.sorted(), artifact.tracks.map { it.id })
        assertEquals(listOf("t18", "t19"), artifact.orphans.map { it.id })
        val points = artifact.anchors.map { it.x to it.y } + (artifact.tracks + artifact.orphans).map { it.x to it.y }
        assertTrue(points.all { (x, y) -> x.isFinite() && y.isFinite() })
        // A fresh factory with the same snapshot and params gives an equal artifact.
        assertEquals(artifact, FlowFieldArtifactFactory().buildArtifact(snapshot(), params))
        assertEquals("g1", artifact.geometryHash)
    }

    @Test
    fun `the seed changes the layout`() {
        val a = FlowFieldArtifactFactory().buildArtifact(snapshot(), params)
        val b = FlowFieldArtifactFactory().buildArtifact(snapshot(), params.copy(seed = 7))
        assertNotEquals(a.tracks, b.tracks)
    }

    @Test
    fun `giant lists get no anchor and only-giant tracks become orphans`() {
        // 13 of 20 tracks is above the 0.6 coverage limit.
        val giant = FlowFieldSnapshotList("p:all", FlowFieldListKind.PLAYLIST, (7..19).map { "t$it" })
        // 8 of 20 is 0.4, so this list keeps its anchor. t7 is in both lists and stays laid out,
        // while t8 to t19 are only in the giant list.
        val small = FlowFieldSnapshotList("p:small", FlowFieldListKind.PLAYLIST, (0..7).map { "t$it" })
        val artifact = FlowFieldArtifactFactory().buildArtifact(snapshot(listOf(giant, small)), params)

        assertEquals(listOf("p:small"), artifact.anchors.map { it.listId })
        assertEquals((0..7).map { "t$it" }, artifact.tracks.map { it.id })
        assertEquals((8..19).map { "t$it" }.sorted(), artifact.orphans.map { it.id })
    }

    @Test
    fun `snapshots of another version are refused`() {
        assertFailsWith<IllegalArgumentException> {
            FlowFieldArtifactFactory().buildArtifact(snapshot().copy(version = 2), params)
        }
    }
}
