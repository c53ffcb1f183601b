package com.velnoro.catalog.platform.mock

import kotlinx.serialization.Serializable

/**
 * The whole mock backend: two synthetic accounts (Spotify, SoundCloud), seeded with sample
 * playlists and likes.
 *
 * Every transform here returns a new state. The semantics:
 *  - add inserts at a position, never silently dedupes
 *  - remove drops EVERY entry of the chosen track
 *  - reorder is a contiguous group move with offset/insert_before semantics
 *  - every playlist write bumps updatedAt and the playlist's number
 */
@Serializable
data class MockPlatformsState(
    val spotifyPlaylists: List<MockPlaylist>,
    val spotifyLikes: List<MockEntry>,
    val soundcloudPlaylists: List<MockPlaylist>,
    val soundcloudLikes: List<MockEntry>,
    val nextNumber: Long,
    /** How many times remote changes have been simulated; picks their content. */
    val remoteChanges: Int = 0,
) {
    fun playlists(platform: MockPlatform) = when (platform) {
        MockPlatform.Spotify -> spotifyPlaylists
        MockPlatform.SoundCloud -> soundcloudPlaylists
    }

    fun likes(platform: MockPlatform) = when (platform) {
        MockPlatform.Spotify -> spotifyLikes
        MockPlatform.SoundCloud -> soundcloudLikes
    }

    fun playlist(platform: MockPlatform, id: String): MockPlaylist? =
        playlists(platform).firstOrNull { it.id == id }

    /** Append or insert —[position] null appends, clamped otherwise. */
    fun addTracks(
        platform: MockPlatform, playlistId: String, tracks: List<Int>, position: Int?, nowMs: Long,
    ): MockPlatformsState = editPlaylist(platform, playlistId, nowMs) { entries ->
        val at = (position ?: entries.size).coerceIn(0, entries.size)
        // A null position appends; the index is clamped to 0..size. With 3 entries, position 10
        // appends and position -2 prepends. Duplicates are kept.
        entries.subList(0, at) + tracks.map { MockEntry(it, nowMs) } + entries.subList(at, entries.size)
    }

    /** Remove every entry of each given track; unchanged if the playlist is gone. */
    fun removeTracks(
        platform: MockPlatform, playlistId: String, tracks: Set<Int>, nowMs: Long,
    ): MockPlatformsState = editPlaylist(platform, playlistId, nowMs) { entries ->
        entries.filter { it.track !in tracks }
    }

    /** Remove the entries at exactly these positions (instance-precise; copies survive). */
    fun removePositions(
        platform: MockPlatform, playlistId: String, positions: Set<Int>, nowMs: Long,
    ): MockPlatformsState = editPlaylist(platform, playlistId, nowMs) { entries ->
        entries.filterIndexed { i, _ -> i !in positions }
    }

    /** Move the contiguous range [start, start+length) before [insertBefore]. */
    fun reorder(
        platform: MockPlatform, playlistId: String,
        rangeStart: Int, insertBefore: Int, rangeLength: Int, nowMs: Long,
    ): MockPlatformsState = editPlaylist(platform, playlistId, nowMs) { entries ->
        if (rangeStart !in entries.indices || rangeLength <= 0) return@editPlaylist entries
        // Clamps a range that runs past the end. Later shifts use block.size rather than
        // rangeLength, so a clamped block shifts targets by only as many entries as it actually
        // holds.
        val end = (rangeStart + rangeLength).coerceAtMost(entries.size)
        val block = entries.subList(rangeStart, end)
        val rest = entries.subList(0, rangeStart) + entries.subList(end, entries.size)
        // insertBefore is in pre-move coordinates; removing the block shifts later targets back.
        val adjusted = if (insertBefore > rangeStart) (insertBefore - block.size).coerceAtLeast(rangeStart) else insertBefore
        val at = adjusted.coerceIn(0, rest.size)
        rest.subList(0, at) + block + rest.subList(at, rest.size)
    }

    /** Full order replace: keeps each track's original stamps, new entries for extra instances. */
    fun replaceTracks(
        platform: MockPlatform, playlistId: String, tracks: List<Int>, nowMs: Long,
    ): MockPlatformsState = editPlaylist(platform, playlistId, nowMs) { entries ->
        val pools = entries.groupBy { it.track }.mapValues { it.value.toMutableList() }
        // Each track takes the earliest unused entry of its own pool, in stored order. Example:
        // stored [A@t1, B@t2, A@t3] and order [A,A,A,B] give A@t1, A@t3, A@now, B@t2. Tracks
        // missing from the order are dropped.
        tracks.map { track -> pools[track]?.removeFirstOrNull() ?: MockEntry(track, nowMs) }
    }

    fun renamePlaylist(
        platform: MockPlatform, playlistId: String, name: String, nowMs: Long,
    ): MockPlatformsState = editPlaylist(platform, playlistId, nowMs, rename = name) { it }

    /** Create with the given initial contents; returns the new playlist alongside the new state. */
    fun createPlaylist(
        platform: MockPlatform, name: String, tracks: List<Int>, nowMs: Long,
    ): Pair<MockPlatformsState, MockPlaylist> {
        val number = nextNumber
        val playlist = MockPlaylist(
            id = when (platform) {
                MockPlatform.Spotify -> MockCatalog.encodePlaylistId(number)
                MockPlatform.SoundCloud -> MockCatalog.encodeAlbumNumber(number)
            },
            name = name,
            entries = tracks.map { MockEntry(it, nowMs) },
            number = number,
            createdAt = nowMs,
            updatedAt = nowMs,
        )
        // Appended last. This id is never checked against existing ones, and nextNumber guarantees
        // only that the number is fresh.
        val state = withPlaylists(platform, playlists(platform) + playlist)
            .copy(nextNumber = number + 1)
        return state to playlist
    }

    /**
     * Returns an equal state when the id is absent. Does not consume nextNumber.
     */
    fun deletePlaylist(platform: MockPlatform, playlistId: String): MockPlatformsState =
        withPlaylists(platform, playlists(platform).filterNot { it.id == playlistId })

    /** Like — membership semantics: present tracks are skipped, dupes collapse to one. */
    fun like(platform: MockPlatform, tracks: List<Int>, nowMs: Long): MockPlatformsState {
        val liked = likes(platform).map { it.track }.toSet()
        // Existing likes keep their order and stamps. New ones follow in first-occurrence order,
        // all stamped nowMs.
        val fresh = tracks.distinct().filter { it !in liked }
        return withLikes(platform, likes(platform) + fresh.map { MockEntry(it, nowMs) })
    }

    /**
     * Removes every entry of each given track.
     */
    fun unlike(platform: MockPlatform, tracks: Set<Int>): MockPlatformsState =
        withLikes(platform, likes(platform).filterNot { it.track in tracks })

    /**
     * Simulates another manager curating the same accounts: an insert with a removal, a
     * reorder, a rotated order and a new like. Returns the new state and one line per change.
     */
    fun simulateRemoteChanges(nowMs: Long): Pair<MockPlatformsState, List<String>> {
        var state = this
        val messages = mutableListOf<String>()
        val round = remoteChanges

        // Spotify: "Peak time" gets one new track inserted at position 1 and its last entry removed.
        state.pick(MockPlatform.Spotify, "Peak time", index = 1)?.let { peak ->
            val added = state.nextAbsent(peak.tracks.toSet(), seed = round)
            val trimmedTrack = peak.tracks.lastOrNull()
            // Playlists of 3 or fewer entries are never trimmed.
            val trimmed = trimmedTrack?.takeIf { peak.entries.size > 3 }
            if (trimmed != null) {
                // The removal runs before the insert, so lastIndex, taken from the pre-edit
                // snapshot, still points at the last entry. Inserting at 1 first would shift it by
                // one.
                state = state.removePositions(platform = MockPlatform.Spotify, playlistId = peak.id,
                    positions = setOf(peak.entries.lastIndex), nowMs = nowMs)
            }
            // Each of these edits bumps the playlist's number separately, so a round with both
            // changes advances nextNumber by two.
            if (added != null) {
                state = state.addTracks(platform = MockPlatform.Spotify, playlistId = peak.id,
                    tracks = listOf(added), position = 1, nowMs = nowMs)
            }
            messages += describe(MockPlatform.Spotify, peak.name, added, trimmed)
        }

        // Spotify: "Warm-up" is reordered by another manager — closing track moved to the top.
        state.pick(MockPlatform.Spotify, "Warm-up", index = 0)?.let { warm ->
            if (warm.entries.size >= 2) {
                val track = warm.tracks.last()
                // Moving the last entry before 0 needs no adjustment, because insertBefore is not
                // past rangeStart.
                state = state.reorder(platform = MockPlatform.Spotify, playlistId = warm.id,
                    rangeStart = warm.entries.size - 1, insertBefore = 0, rangeLength = 1, nowMs = nowMs)
                messages += "Spotify · ${warm.name}: moved ${title(track)} to the top"
            }
        }

        // SoundCloud: "Late night" loses its first entry and gets a fresh one appended.
        state.pick(MockPlatform.SoundCloud, "Late night", index = 1)?.let { late ->
            val added = state.nextAbsent(late.tracks.toSet(), seed = round + 11)
            val trimmed = late.tracks.firstOrNull()?.takeIf { late.entries.size > 3 }
            // Only the first instance is dropped. Survivors keep their stamps through
            // replaceTracks, and only the appended track gets nowMs.
            val order = late.tracks.drop(if (trimmed != null) 1 else 0) + listOfNotNull(added)
            state = state.replaceTracks(platform = MockPlatform.SoundCloud, playlistId = late.id,
                tracks = order, nowMs = nowMs)
            messages += describe(MockPlatform.SoundCloud, late.name, added, trimmed)
        }

        // The listening side moves too: a favourite lands in Spotify's Liked Songs over there.
        state.nextAbsent(state.spotifyLikes.map { it.track }.toSet(), seed = round + 23)?.let { liked ->
            state = state.like(MockPlatform.Spotify, listOf(liked), nowMs)
            messages += "Spotify · Liked Songs: liked ${title(liked)}"
        }

        // The next call uses new seeds, so repeated rounds pick different tracks.
        return state.copy(remoteChanges = round + 1) to messages
    }

    /** The first playlist with this name, else the one at [index], else null. */
    private fun pick(platform: MockPlatform, name: String, index: Int): MockPlaylist? =
        playlists(platform).firstOrNull { it.name == name } ?: playlists(platform).getOrNull(index)

    /** A catalog track not in [present], deterministic per [seed]. */
    private fun nextAbsent(present: Set<Int>, seed: Int): Int? =
        MockCatalog.tracks.indices.asSequence()
            .map { (it + seed * 3) % MockCatalog.tracks.size }
            .firstOrNull { it !in present }

    /**
     * Gives "no change" when neither a track was added nor one removed.
     */
    private fun describe(platform: MockPlatform, playlist: String, added: Int?, removed: Int?): String {
        val parts = listOfNotNull(
            added?.let { "added ${title(it)}" },
            removed?.let { "removed ${title(it)}" },
        )
        return "${platform.displayName} · $playlist: ${parts.joinToString(", ").ifEmpty { "no change" }}"
    }

    /**
     * Requires a valid index into MockCatalog.tracks.
     */
    private fun title(track: Int) = "“${MockCatalog.tracks[track].title}”"

    /**
     * Shared by every playlist write: one stamp of nextNumber goes to the edited playlist, and the
     * counter advances only when the id matched. An unknown id returns this state untouched, so
     * the counter is not consumed.
     */
    private fun editPlaylist(
        platform: MockPlatform,
        playlistId: String,
        nowMs: Long,
        rename: String? = null,
        transform: (List<MockEntry>) -> List<MockEntry>,
    ): MockPlatformsState {
        var found = false
        val updated = playlists(platform).map { playlist ->
            if (playlist.id != playlistId) return@map playlist
            found = true
            playlist.copy(
                name = rename ?: playlist.name,
                entries = transform(playlist.entries),
                number = nextNumber,
                updatedAt = nowMs,
            )
        }
        // Without this, a missing playlist would still advance nextNumber even though nothing was
        // written.
        if (!found) return this
        return withPlaylists(platform, updated).copy(nextNumber = nextNumber + 1)
    }

    private fun withPlaylists(platform: MockPlatform, playlists: List<MockPlaylist>) = when (platform) {
        MockPlatform.Spotify -> copy(spotifyPlaylists = playlists)
        MockPlatform.SoundCloud -> copy(soundcloudPlaylists = playlists)
    }

    private fun withLikes(platform: MockPlatform, likes: List<MockEntry>) = when (platform) {
        MockPlatform.Spotify -> copy(spotifyLikes = likes)
        MockPlatform.SoundCloud -> copy(soundcloudLikes = likes)
    }

    companion object {
        private const val DAY_MS = 86_400_000L

        /**
         * The seeded starting point: three Spotify playlists (Warm-up, Peak time, Ambient
         * mornings), two SoundCloud playlists, and likes on both. The Warm-up playlists are
         * cross-platform twins (same names, different content).
         */
        fun sampleState(nowMs: Long): MockPlatformsState {
            // One counter across both platforms keeps the seeded numbers 1..5 distinct; nextNumber
            // then starts at 6.
            var next = 1L
            // Entries are six hours apart, starting startDaysAgo days back, in list order.
            fun spread(titles: List<String>, startDaysAgo: Int): List<MockEntry> =
                titles.mapIndexed { i, name ->
                    MockEntry(MockCatalog.indexOfTrackTitle(name), nowMs - startDaysAgo * DAY_MS + i * DAY_MS / 4)
                }

            // updatedAt sits a quarter day after the last entry's stamp.
            fun playlist(platform: MockPlatform, name: String, titles: List<String>, startDaysAgo: Int): MockPlaylist {
                val number = next++
                return MockPlaylist(
                    id = when (platform) {
                        MockPlatform.Spotify -> MockCatalog.encodePlaylistId(number)
                        MockPlatform.SoundCloud -> MockCatalog.encodeAlbumNumber(number)
                    },
                    name = name,
                    entries = spread(titles, startDaysAgo),
                    number = number,
                    createdAt = nowMs - startDaysAgo * DAY_MS,
                    updatedAt = nowMs - startDaysAgo * DAY_MS + titles.size * DAY_MS / 4,
                )
            }

            val sp = MockPlatform.Spotify
            val sc = MockPlatform.SoundCloud
            return MockPlatformsState(
                spotifyPlaylists = listOf(
                    // Real accumulation order: first add at the top, latest sits below it.
                    playlist(sp, "Warm-up", listOf(
                        "Rain", "Atmosphere", "Starry Night", "It Makes You Forget (Itgehane)",
                        "Nuits Sonores", "LesAlpx", "At Les", "Jelly",
                    ), startDaysAgo = 120),
                    playlist(sp, "Peak time", listOf(
                        "The Bells", "Changes of Life", "Gamma Player", "Minus", "The Pace",
                        "Klonk", "Magneze", "Multiple Lovers", "Qualm",
                    ), startDaysAgo = 90),
                    playlist(sp, "Ambient mornings", listOf(
                        "An Ending (Ascent)", "1/1", "By This River", "Xtal", "Avril 14th",
                        "First Light", "Movement 1",
                    ), startDaysAgo = 60),
                ),
                spotifyLikes = entriesFor(SPOTIFY_LIKES, nowMs - 200 * DAY_MS),
                soundcloudPlaylists = listOf(
                    playlist(sc, "Warm-up", listOf(
                        "Rain", "Atmosphere", "Starry Night", "It Makes You Forget (Itgehane)",
                        "Nuits Sonores", "LesAlpx", "(It Goes Like) Nanana",
                    ), startDaysAgo = 100),
                    playlist(sc, "Late night", listOf(
                        "Museum", "Sworn to Secrecy Part II", "Hyper-Intelligent Genetically Enriched Cyborg",
                        "Serotonin Leak", "Ganzfeld", "Minus (2024 Remaster)",
                    ), startDaysAgo = 40),
                ),
                soundcloudLikes = entriesFor(SOUNDCLOUD_LIKES, nowMs - 150 * DAY_MS),
                nextNumber = next,
                remoteChanges = 0,
            )
        }

        private fun entriesFor(titles: List<String>, namesStart: Long): List<MockEntry> =
            titles.mapIndexed { i, name -> MockEntry(MockCatalog.indexOfTrackTitle(name), namesStart + i * DAY_MS / 4) }

        private val SPOTIFY_LIKES = listOf(
            "Windowlicker", "Heliosphan", "Silhouettes (I, II & III)", "The Bells",
            "Bar a Thym", "Han Pan", "Ageispolis", "Starry Night", "Sunrise",
            "Alpha (One)", "Xtal", "Life Cycle",
        )
        private val SOUNDCLOUD_LIKES = listOf(
            "Windowlicker", "The Bells", "Bar a Thym", "Serotonin Leak",
            "Ganzfeld", "Qualm", "Klonk", "Jelly",
        )

        /**
         * The stress backend: 60 Spotify playlists of 100 entries and 20 SoundCloud playlists
         * of 150 entries over a 6,000-track space, with 4,000 and 1,500 likes.
         */
        fun stressState(nowMs: Long): MockPlatformsState {
            var next = 1L
            fun playlist(platform: MockPlatform, name: String, entries: List<MockEntry>): MockPlaylist {
                val number = next++
                return MockPlaylist(
                    id = when (platform) {
                        MockPlatform.Spotify -> MockCatalog.encodePlaylistId(number)
                        MockPlatform.SoundCloud -> MockCatalog.encodeAlbumNumber(number)
                    },
                    name = name,
                    entries = entries,
                    number = number,
                    createdAt = nowMs - 365 * DAY_MS,
                    updatedAt = nowMs - DAY_MS,
                )
            }
            // Synthetic ids start at trackCount, so they never collide with catalog indices.
            val base = MockCatalog.curatedTrackCount
            val trackSpace = 6000

            // Entries cycle through the track space with a fixed stride per list.
            fun entries(count: Int, stride: Int, seed: Int) = List(count) { i ->
                MockEntry((base + (i * stride + seed) % trackSpace), nowMs - (count - i) * DAY_MS / 8)
            }

            val spotifyPlaylists = List(60) { i ->
                playlist(MockPlatform.Spotify, "Stress set ${i + 1}", entries(count = 100, stride = 7, seed = i * 97))
            }
            val soundcloudPlaylists = List(20) { i ->
                playlist(MockPlatform.SoundCloud, "Stress mix ${i + 1}", entries(count = 150, stride = 11, seed = i * 211))
            }
            return MockPlatformsState(
                spotifyPlaylists = spotifyPlaylists,
                spotifyLikes = entries(count = 4000, stride = 1, seed = 0),
                soundcloudPlaylists = soundcloudPlaylists,
                soundcloudLikes = entries(count = 1500, stride = 2, seed = 3000),
                nextNumber = next,
                remoteChanges = 0,
            )
        }
    }
}
