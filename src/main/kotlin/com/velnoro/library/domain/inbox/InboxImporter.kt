/*
 * Decides how the tracks in an inbox entry relate to the user's library, and writes them into it.
 * Every public method first picks the entry's hosted copy and turns the entry into a track list,
 * which is a single made-up track when the entry lists none. Each track is then matched by an
 * exact web-source link, falling back to scored library candidates. matchTracks turns those
 * matches into display models, while keepTrack and keepRelease store the user's choice by
 * attaching TrackSource records or saving new SourcedTrack rows. All work runs on
 * Dispatchers.Default, and the only state held is the injected repositories, logger and clock.
 */
package com.velnoro.library.domain.inbox

import arrow.core.Either
import com.velnoro.p3.api.inbox.InboxCopy
import com.velnoro.p3.api.inbox.InboxCredit
import com.velnoro.p3.api.inbox.InboxEntry
import com.velnoro.p3.api.inbox.InboxTrack
import com.velnoro.djlibrary.domain.core.AlbumInfo
import com.velnoro.djlibrary.domain.core.AlbumSource
import com.velnoro.djlibrary.domain.core.Artist
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Genre
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.LocalTagFactory
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.TrackInfo
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.p3.domain.library2.TrackCoverResolver
import com.velnoro.domain.merge.MatchResult2
import com.velnoro.domain.merge.SimilarityScorer
import com.velnoro.domain.merge.TrackComparisonData
import com.velnoro.domain.merge.fromTrack
import com.velnoro.streaming.domain.playback.PlaybackResolver
import com.velnoro.p3.logging.Logger2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate
import java.util.Locale
import kotlin.time.Clock

/**
 * The clock is only read in keepRelease, for the via_at receipt and the local-saved stamp, so a
 * test can pass a fixed Clock to get stable values.
 */
class InboxImporter(
    private val library: TrackRepository,
    private val sourceRepository: SourceRepository,
    private val logger: Logger2,
    private val clock: Clock = Clock.System,
) {
    /**
     * The library track already holding each of [entry]'s tracks, or null where
     * there is no exact match.
     */
    suspend fun keptTrackIds(entry: InboxEntry): List<Long?> =
        withContext(Dispatchers.Default) {
            // findWebSource only looks up and never creates a source, so matching has no side
            // effect on sources. With no hosted copy or an unknown host, host is null and every
            // track falls through to scoring.
            val host = entry.pickCopy()?.platform?.let { findWebSource(it) }
            // The result lines up index by index with tracksFor(), so callers can pair each id
            // with its track.
            entry.tracksFor().map { track ->
                when (val match = track.matchTrack(entry, host)) {
                    is MatchResult2.Same -> match.trackId
                    else -> null
                }
            }
        }

    /**
     * Classifies each of [entry]'s tracks against the library: already held,
     * a possible match with a library candidate, or new.
     *
     * [dismissed] is the set of `(trackRef, trackId)` pairs the user already
     * dismissed; a possible match whose candidates are all in it counts as
     * [InboxMatch.New].
     */
    suspend fun matchTracks(
        entry: InboxEntry,
        dismissed: Set<Pair<String, Long>>,
    ): InboxEntryMatch =
        withContext(Dispatchers.Default) {
            // The same lookup-only host resolution as keptTrackIds, so building this view never
            // creates a web source.
            val host = entry.pickCopy()?.platform?.let { findWebSource(it) }
            val matches =
                entry.tracksFor().map { track ->
                    when (val match = track.matchTrack(entry, host)) {
                        is MatchResult2.Same ->
                            track.buildKeptTrack(match.trackId, entry)

                        is MatchResult2.Possible -> {
                            // Candidates are tried in the order the match result holds them, and
                            // the first one not dismissed for this track's ref wins. Example:
                            // candidates 7 then 9, with ("a", 7) dismissed, gives 9 for track "a".
                            val candidate = match.candidates.firstOrNull { (id, _) -> track.ref to id !in dismissed }
                            // buildTrackMatch returns null when the candidate no longer loads from
                            // the library. That case falls back to New instead of producing an
                            // Unsure with nothing to compare.
                            val comparison = candidate?.let { (id, _) -> track.buildTrackMatch(entry, id) }
                            if (candidate == null || comparison == null) {
                                InboxMatch.New(track.ref, track.title)
                            } else {
                                InboxMatch.Unsure(
                                    ref = track.ref,
                                    title = track.title,
                                    trackId = candidate.first,
                                    compare = comparison,
                                )
                            }
                        }

                        // A track with no scored candidate at all is offered as new.
                        MatchResult2.None -> {
                            InboxMatch.New(track.ref, track.title)
                        }
                    }
                }
            // The matches keep the order of tracksFor().
            InboxEntryMatch(matches)
        }

    /**
     * Links [entry]'s track [ref] to library track [trackId] through its web
     * source. True when that web source already resolves to a track or the
     * link was added.
     */
    suspend fun keepTrack(
        entry: InboxEntry,
        ref: String,
        trackId: Long,
    ): Boolean =
        withContext(Dispatchers.Default) {
            // Each missing piece (no hosted copy, an unknown ref, a failed source creation)
            // reports false rather than an error.
            val copy = entry.pickCopy() ?: return@withContext false
            val track = entry.tracksFor().find { it.ref == ref } ?: return@withContext false
            // Unlike the matching paths, this uses getOrCreateWeb, so keeping a link can create
            // the web source for the host. A Left is treated the same as no source.
            val webSource =
                (sourceRepository.getOrCreateWeb(copy.platform) as? Either.Right)?.value
                    ?: return@withContext false

            // If this ref on that source is already linked to any track, even a different trackId,
            // it reports true without attaching anything.
            library
                .findTrackIdBySource(webSource, track.ref)
                ?.let { return@withContext true }

            // For a release entry the album key is the release title and the album id at the
            // source is the copy's ref. Otherwise the entry's album name serves as both. Blank
            // names become null after trimming.
            val isRelease = entry.kind == "release"
            val releaseKey = (if (isRelease) entry.title else entry.album)?.trim()?.takeIf { it.isNotEmpty() }
            val source =
                TrackSource(
                    source = webSource,
                    idAtSource = track.ref,
                    albumIdAtSource = if (isRelease) copy.ref else releaseKey,
                    metadata = entry.trackMetadata(track),
                )

            // Success is just whether the attach call returned Right.
            library
                .attachPlatformInstancesToTrack(trackId, listOf(source))
                .isRight()
        }

    /**
     * Keeps [entry]'s tracks in the library: tracks already held get their
     * missing sources attached, the others are saved and stamped as locally
     * saved. The `via_*` values are recorded on each track's web source.
     * Returns the kept track ids.
     */
    suspend fun keepRelease(
        entry: InboxEntry,
        viaName: String,
        viaUrl: String?,
        viaFormat: String,
        fallbackArtwork: String?,
    ): Either<Marker, List<Long>> =
        withContext(Dispatchers.Default) {
            // Without a hosted copy there is no platform to file the tracks under, so the whole
            // keep fails.
            val copy = entry.pickCopy() ?: return@withContext Either.Left(Marker.instance)
            val platformSource =
                when (val created = sourceRepository.getOrCreateWeb(copy.platform)) {
                    is Either.Left -> return@withContext Either.Left(created.value)
                    is Either.Right -> created.value
                }

            // The time is read once, so via_at and every local-saved stamp in this keep share the
            // same instant.
            val now = clock.now()
            // The receipt goes only into each root source's metadata, not into the meta sources.
            // via_url is left out when null, and the time is epoch milliseconds written as a
            // decimal string.
            val receipt =
                buildList {
                    add(Metadata("via_name", viaName))
                    viaUrl?.let { add(Metadata("via_url", it)) }
                    add(Metadata("via_format", viaFormat))
                    add(Metadata("via_at", now.toEpochMilliseconds().toString()))
                }

            val isRelease = entry.kind == "release"
            val albumKey = (if (isRelease) entry.title else entry.album)?.trim()?.takeIf { it.isNotEmpty() }
            val albumCover =
                listOf(entry.artworkUrl, fallbackArtwork)
                    .firstNotNullOfOrNull { url ->
                        url?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
                            ?.let { ImageItem.UrlItem(it) }
                    }
            // The same id can be added twice when two inbox tracks match one library track; the
            // distinct call at the end removes repeats.
            val keptIds = mutableListOf<Long>()

            for (track in entry.tracksFor()) {
                val rootSource =
                    TrackSource(
                        source = platformSource,
                        idAtSource = track.ref,
                        albumIdAtSource = if (isRelease) copy.ref else albumKey,
                        metadata = entry.trackMetadata(track) + receipt,
                    )
                // Each hosted copy of the track becomes a secondary source marked ownership none.
                // Copies whose web source can't be created are dropped.
                val metaSources = track.copies.mapNotNull { it.buildWebTrackSource() }

                // Matching here uses platformSource, which now surely exists, so an earlier keep
                // of this same ref is found by its exact link.
                val existingTrackId = (track.matchTrack(entry, platformSource) as? MatchResult2.Same)?.trackId
                if (existingTrackId != null) {
                    // Already held: attach only the sources not yet linked to any track.
                    val incomingSources =
                        buildList {
                            add(rootSource)
                            addAll(metaSources)
                        }.filter { library.findTrackIdBySource(it.source, it.idAtSource) == null }
                    // The filter above drops sources already linked to any track, so a track is
                    // never given a link that is already taken. When all are taken, nothing is
                    // attached, but the track still counts as kept.
                    if (incomingSources.isNotEmpty()) {
                        // A failed attach is only logged; the track is still reported as kept.
                        library
                            .attachPlatformInstancesToTrack(existingTrackId, incomingSources)
                            .onLeft {
                                logger.warn("InboxKeepService") {
                                    "Kept '${track.title}' is in the library, but its web copy couldn't be added"
                                }
                            }
                    }
                    keptIds.add(existingTrackId)
                    continue
                }

                // With no album key, neither an album source nor album info is built.
                val albumSource =
                    albumKey?.let {
                        AlbumSource(
                            source = platformSource,
                            idAtSource = if (isRelease) copy.ref else it,
                            metadata = listOfNotNull(entry.pageUrl?.let { url -> Metadata("url", url) }),
                        )
                    }
                // Title and artists fall back to the entry's in the same way as toTrackQuery, so
                // the saved track carries the facts that were scored. A release date that doesn't
                // parse becomes null rather than failing. Duration truncates to whole seconds,
                // e.g. 215999 ms gives 215.
                val track2 =
                    TrackInfo(
                        title = track.title?.takeIf { it.isNotBlank() } ?: entry.title,
                        artists = track.artists.ifEmpty { entry.artists }.map { Artist(it.name) },
                        null,
                        null,
                        genres = entry.genres.map { Genre(it) },
                        releaseDate = entry.releaseDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
                        recordLabel = entry.label,
                        duration = track.durationMs?.let { (it / 1000).toInt() },
                        null,
                        null,
                    )

                // The same cover is used for both the album and the track.
                val citation =
                    SourcedTrack(
                        rootSource = rootSource,
                        trackInfo = track2,
                        emptyList(),
                        metaSources = metaSources,
                        albumSource = albumSource,
                        albumInfo = albumKey?.let { AlbumInfo(name = it, albumCover = albumCover) },
                        trackCover = albumCover,
                    )

                // A save failure aborts the keep and returns its error. Tracks saved earlier in
                // this loop stay saved.
                when (val saved = library.saveTrack(citation)) {
                    is Either.Left -> {
                        return@withContext Either.Left(saved.value)
                    }

                    is Either.Right -> {
                        // The new id is read back by looking up the root source, since the Right
                        // value from saveTrack isn't used. If that lookup misses, the keep fails.
                        val newId =
                            library.findTrackIdBySource(platformSource, track.ref)
                                ?: return@withContext Either.Left(Marker.instance)
                        // Each newly saved track gets its own fresh local tag, stamped with the
                        // shared time.
                        val tag = LocalTagFactory.createLocalTag()
                        library.stampLocalSavedAt(newId, tag, now)
                        keptIds.add(newId)
                    }
                }
            }

            // For whole-release keeps, the entry's hosted purchase copies are
            // added as album sources of the first kept track.
            if (isRelease && keptIds.isNotEmpty()) {
                // Hosted purchase copies become album sources. Those whose web source can't be
                // created are skipped without a log.
                val retailerSources =
                    entry.copies
                        .filter { it.role == "purchase" && it.isHostedPlatform }
                        .mapNotNull { purchase ->
                            (sourceRepository.getOrCreateWeb(purchase.platform) as? Either.Right)
                                ?.value
                                ?.let { source ->
                                    AlbumSource(
                                        source = source,
                                        idAtSource = purchase.ref,
                                        metadata = listOfNotNull(purchase.url?.let { url -> Metadata("url", url) }),
                                    )
                                }
                        }
                if (retailerSources.isNotEmpty()) {
                    // They attach to the first kept id, which is the first track in entry order. A
                    // failure is only logged and doesn't fail the keep.
                    library
                        .addAlbumSources(keptIds.first(), retailerSources)
                        .onLeft {
                            logger.warn("InboxKeepService") {
                                "Kept '${entry.title}', but its shop copies couldn't be added to the release"
                            }
                        }
                }
            }

            // distinct keeps the order in which ids were first added.
            Either.Right(keptIds.distinct())
        }

    /**
     * An exact link through [host] wins outright; otherwise the library's
     * candidates for this track are scored against it.
     */
    private suspend fun InboxTrack.matchTrack(
        entry: InboxEntry,
        host: Source?,
    ): MatchResult2 {
        // An exact link short-circuits scoring and reports a score of 1.0.
        if (host != null) {
            library.findTrackIdBySource(host, ref)?.let { return MatchResult2.Same(it, 1.0) }
        }
        val query = toTrackQuery(entry)
        // At most 50 candidate ids are loaded, and ids that no longer resolve to a track are
        // dropped.
        val candidates =
            library
                .findTrackIdCandidates(query.title, query.artists)
                .take(50)
                .mapNotNull { library.getTrackById(it) }
        // Each candidate is scored against the query, and MatchResult2.resolve turns these (id,
        // score) pairs into the result.
        val scored = candidates.map { it.trackId to SimilarityScorer.compare(query, it.fromTrack()).score }
        return MatchResult2.resolve(scored)
    }

    /**
     * This track's facts, falling back to the entry's, in the shape the
     * matcher compares.
     */
    private fun InboxTrack.toTrackQuery(entry: InboxEntry): TrackComparisonData {
        // A blank or null title falls back to the entry's title.
        val resolvedTitle = title?.takeIf { it.isNotBlank() } ?: entry.title
        val resolvedArtists = artists.ifEmpty { entry.artists }.map { it.name }
        // Integer division truncates toward zero, so 59999 ms gives 59.
        val resolvedDurationSeconds = durationMs?.let { (it / 1000).toInt() }
        val isRelease = entry.kind == "release"
        // Here the album name is only checked for blank, not trimmed as in the keep paths.
        val albumName = (if (isRelease) entry.title else entry.album)?.takeIf { it.isNotBlank() }
        return TrackComparisonData(
            trackId = Long.MIN_VALUE,
            title = resolvedTitle,
            artists = resolvedArtists,
            durationSeconds = resolvedDurationSeconds,
            albumNames = albumName?.let { listOf(it) } ?: emptyList(),
            releaseDate = entry.releaseDate,
            null,
            null,
        )
    }

    /**
     * A source counts as foreign unless it is of type Tangle or is the web source for the entry's
     * own host. Any non-web source of another type is always foreign. Example: a Web source whose
     * host equals host is not foreign.
     */
    private fun Source.isForeignTo(host: String?) = type != SourceType.Tangle && (this !is Source.Web || this.host != host)

    /** Display names of the foreign sources library track [trackId] already holds. */
    private suspend fun trackSourceNames(
        trackId: Long,
        entry: InboxEntry,
    ): List<String> {
        // A track that can't be loaded yields no names.
        val track = library.getTrackById(trackId) ?: return emptyList()
        return track.sourcesFor(entry).map { it.displayName }.distinct()
    }

    /**
     * Sources from playback candidates come before the track's own sources. The distinct call then
     * removes repeats across both.
     */
    private fun EntangledTrack.sourcesFor(entry: InboxEntry): List<Source> {
        val host = entry.pickCopy()?.platform
        // A new PlaybackResolver is made on each call.
        val fromPlayback = PlaybackResolver().buildCandidates(this).map { it.trackSource }
        return (fromPlayback + this.sources)
            .map { it.source }
            .filter { it.isForeignTo(host) }
            .distinct()
    }

    private suspend fun InboxTrack.buildKeptTrack(
        trackId: Long,
        entry: InboxEntry,
    ): InboxMatch.Yours {
        // When the track can't be loaded, Yours is still returned, with empty where and sources
        // and no cover.
        val entangled = library.getTrackById(trackId)
        val foreignSources = entangled?.sourcesFor(entry).orEmpty()
        val names = foreignSources.map { it.displayName }.distinct()
        val cover = entangled?.let { TrackCoverResolver.resolveTrackCover(it) }
        return InboxMatch.Yours(
            ref = ref,
            title = title,
            trackId = trackId,
            where = names,
            sources = foreignSources,
            cover = cover,
        )
    }

    private suspend fun InboxTrack.buildTrackMatch(
        entry: InboxEntry,
        existingTrackId: Long,
    ): InboxCompare? {
        val query = toTrackQuery(entry)
        // A candidate that no longer loads yields null, which matchTracks treats as New.
        val db = library.getTrackById(existingTrackId) ?: return null
        // The arrival side describes the inbox track and the library side describes the stored
        // one, so the user can compare them field by field.
        return InboxCompare(
            arrival =
                InboxCompareSide(
                    artists = this.artists.ifEmpty { entry.artists }.joinArtistNames(),
                    album = query.albumNames.firstOrNull(),
                    durationSeconds = query.durationSeconds,
                    where = entry.pickCopy()?.platform ?: entry.publisherName,
                ),
            library =
                InboxCompareSide(
                    artists = db.trackInfo.artists.joinToString(", ") { it.name },
                    album = db.albums.firstOrNull()?.info?.name,
                    durationSeconds = db.trackInfo.duration,
                    where = trackSourceNames(existingTrackId, entry).joinToString(", "),
                ),
        )
    }

    /**
     * The existing web source for host [platform], including disabled ones,
     * or null. Never creates a source.
     */
    private suspend fun findWebSource(platform: String): Source? =
        sourceRepository
            .getByTypeIncludingDisabled(SourceType.Web)
            .map { it.source }
            .firstOrNull { (it as? Source.Web)?.host == platform }

    /**
     * A copy that isn't on a hosted platform yields no source.
     */
    private suspend fun InboxCopy.buildWebTrackSource(): TrackSource? {
        if (!isHostedPlatform) return null
        val webSource = (sourceRepository.getOrCreateWeb(platform) as? Either.Right)?.value ?: return null
        return TrackSource(
            source = webSource,
            idAtSource = ref,
            metadata =
                listOfNotNull(
                    url?.let { Metadata("url", it) },
                    Metadata("ownership", "none"),
                ),
        )
    }

    /**
     * Metadata for a track's web source: page URL, first media file,
     * track and disc numbers, identifiers, and an ownership of none.
     */
    private fun InboxEntry.trackMetadata(track: InboxTrack): List<Metadata> =
        buildList {
            (track.pageUrl ?: pageUrl)?.let { add(Metadata("url", it)) }
            // Only the first media entry contributes an audio URL and a content type.
            track.media
                .firstOrNull()
                ?.let { media ->
                    add(Metadata("web_audio_url", media.url))
                    media.mime?.let { add(Metadata("content_type", it)) }
                }
            track.number?.let { add(Metadata("track_number", it.toString())) }
            track.disc?.let { add(Metadata("disc_number", it.toString())) }
            // Locale.ROOT keeps the upper-casing independent of the device locale.
            track.isrc?.let { add(Metadata("isrc", it.uppercase(Locale.ROOT))) }
            track.musicbrainzId?.let { add(Metadata("musicbrainz_id", it)) }
            // ownership none is always added last, even when nothing else is known.
            add(Metadata("ownership", "none"))
        }

    /**
     * The entry's own track list wins whenever it is non-empty.
     */
    private fun InboxEntry.tracksFor(): List<InboxTrack> {
        if (tracks.isNotEmpty()) return tracks
        // With no tracks and no hosted copy the list is empty, so the public methods do no
        // per-track work.
        val primary = pickCopy() ?: return emptyList()
        // The single track takes the copy's ref as its id, and its page URL prefers the entry's.
        return listOf(
            InboxTrack(
                ref = primary.ref,
                title = title,
                artists = artists,
                pageUrl = pageUrl ?: primary.url,
            ),
        )
    }

    /**
     * The publisher's copy on a hosted platform (see [isHostedPlatform]),
     * else the first copy on any hosted platform.
     */
    private fun InboxEntry.pickCopy(): InboxCopy? = copies.firstOrNull { it.role == "publisher" && it.isHostedPlatform } ?: copies.firstOrNull { it.isHostedPlatform }

    // A platform counts as hosted when it looks like a host name: dotted, or localhost.
    private val InboxCopy.isHostedPlatform get() = platform.contains('.') || platform.startsWith("localhost")

    /**
     * Each name is followed by its own join string, defaulting to ", ", except the last name.
     * Example: A (join " & "), B (join null), C gives "A & B, C".
     */
    private fun List<InboxCredit>.joinArtistNames(): String = mapIndexed { i, c -> c.name + if (i < lastIndex) (c.join ?: ", ") else "" }.joinToString("")

    companion object
}
