/*
 * Tests how MusicPermalinkParser reads pasted music links into a ParsedMusicPermalink that holds
 * the source, kind, canonical URL and id at the source. It also tests
 * PermalinkUtils.extractTrackUrl, PermalinkMetadataParser's reading of JSON-LD, and MatchMerger's
 * grouping of search results. parse returns null for links it refuses, such as artist pages,
 * SoundCloud discover pages and Discogs masters. The parsed helper turns that null into a failure
 * that names the input. Each test passes in literal URLs and compares the normalised result field
 * by field.
 */
package com.velnoro.platform.search.permalink

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.music.platform.SearchMatch
import com.velnoro.platform.search.MatchMerger
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MusicPermalinkParserTest {
    /**
     * One Spotify track id shared by every Spotify form, so all of them must reduce to the same
     * canonical URL.
     */
    private val spotifyId = "4uLU6hMCjMI75M1A2tKUQC"

    /**
     * assertNotNull uses the raw link as its message, so a failure shows which input did not
     * parse.
     */
    private fun parsed(raw: String): ParsedMusicPermalink = assertNotNull(MusicPermalinkParser.parse(raw), raw)

    @Test
    fun `a pasted text yields its first track link, after skipping an album and trailing punctuation`() {
        // The scan skips the album link, which is not a track. It strips the trailing full stop
        // from the short YouTube link and rewrites that link to the watch form.
        val found = MusicPermalinkParser.findTrackPermalink(
            "Listen: https://open.spotify.com/album/1DFixLWuPkv3KT3TnV35m3 and https://youtu.be/dQw4w9WgXcQ.",
        )
        assertEquals(
            ParsedMusicPermalink(SourceType.YouTube, MusicPermalinkKind.TRACK, "https://www.youtube.com/watch?v=dQw4w9WgXcQ", "dQw4w9WgXcQ"),
            found,
        )
    }

    @Test
    fun `spotify links, URIs and song-link wrappers come to one canonical track, artists are refused`() {
        val canonical = "https://open.spotify.com/track/$spotifyId"
        // The three forms are a path with a locale segment and an si query, the spotify: URI, and
        // a song.link wrapper.
        for (raw in listOf(
            "https://open.spotify.com/intl-de/track/$spotifyId?si=abc",
            "spotify:track:$spotifyId",
            "https://song.link/s/$spotifyId",
        )) {
            val link = parsed(raw)
            assertEquals(SourceType.Spotify, link.sourceType, raw)
            assertEquals(MusicPermalinkKind.TRACK, link.kind, raw)
            assertEquals(canonical, link.canonicalUrl, raw)
            assertEquals(spotifyId, link.idAtSource, raw)
        }
        // Artist pages are refused outright, so parse returns null.
        assertNull(MusicPermalinkParser.parse("https://open.spotify.com/artist/0OdUWJ0sBjDrqHygGUXeCF"))
    }

    @Test
    fun `an apple album link with i= is the track, keeping its storefront`() {
        // The album id 1440857781 in the path is not used as the id; i=1440857795 names the track.
        val link = parsed("https://music.apple.com/gb/album/some-album/1440857781?i=1440857795")
        assertEquals(MusicPermalinkKind.TRACK, link.kind)
        assertEquals("1440857795", link.idAtSource)
        assertEquals("gb", link.storefront)
        // The canonical URL keeps the gb storefront and the i= query but drops the album slug.
        assertEquals("https://music.apple.com/gb/album/1440857781?i=1440857795", link.canonicalUrl)
        // The same kind of link without i= and without a storefront parses as an album.
        assertEquals(MusicPermalinkKind.ALBUM, parsed("https://music.apple.com/album/1440857781").kind)
    }

    @Test
    fun `youtube watch links find v= after other parameters`() {
        // Here v= is the second query parameter, after list=, so its position must not matter.
        val link = parsed("https://music.youtube.com/watch?list=RDAMVM&v=dQw4w9WgXcQ")
        assertEquals(SourceType.YouTube, link.sourceType)
        assertEquals("dQw4w9WgXcQ", link.idAtSource)
    }

    @Test
    fun `bandcamp album links with t= select one track, track links are keyed by their URL`() {
        // t=3 selects track number 3 of the album, and the whole URL, query included, stays as the
        // canonical URL.
        val albumTrack = parsed("https://artist.bandcamp.com/album/some-album?t=3")
        assertEquals(MusicPermalinkKind.TRACK, albumTrack.kind)
        assertEquals(3, albumTrack.albumTrackNumber)
        assertEquals("https://artist.bandcamp.com/album/some-album?t=3", albumTrack.canonicalUrl)
        val track = parsed("https://artist.bandcamp.com/track/a-song")
        // A track link uses its full URL as idAtSource, while an album link below uses only its
        // slug.
        assertEquals("https://artist.bandcamp.com/track/a-song", track.idAtSource)
        assertEquals("some-album", parsed("https://artist.bandcamp.com/album/some-album").idAtSource)
    }

    @Test
    fun `soundcloud pages, player embeds and sets`() {
        // The m. host and the in= query are removed from the canonical URL.
        val track = parsed("https://m.soundcloud.com/Artist-Name/a-track?in=x")
        assertEquals(MusicPermalinkKind.TRACK, track.kind)
        assertEquals("https://soundcloud.com/Artist-Name/a-track", track.canonicalUrl)
        // A player embed carries the track URL percent-encoded in its url= parameter, and the
        // decoded URL becomes the id; color= is ignored.
        val embedded = parsed("https://w.soundcloud.com/player/?url=https%3A%2F%2Fsoundcloud.com%2Fartist%2Ftrack-x&color=ff5500")
        assertEquals("https://soundcloud.com/artist/track-x", embedded.idAtSource)
        val set = parsed("https://soundcloud.com/artist/sets/my-set")
        assertEquals(MusicPermalinkKind.PLAYLIST, set.kind)
        // A set parses as a playlist with no idAtSource.
        assertNull(set.idAtSource)
        // A discover path is refused even though its last segment contains the word sets.
        assertNull(MusicPermalinkParser.parse("https://soundcloud.com/discover/sets-for-you"))
    }

    @Test
    fun `tidal album-scoped tracks and discogs releases`() {
        val tidal = parsed("https://tidal.com/browse/album/123/track/456")
        assertEquals(MusicPermalinkKind.TRACK, tidal.kind)
        // A track link scoped to an album reduces to the bare track URL with id 456.
        assertEquals("https://tidal.com/browse/track/456", tidal.canonicalUrl)
        val discogs = parsed("https://www.discogs.com/release/12345-Artist-Title")
        assertEquals(MusicPermalinkKind.RELEASE, discogs.kind)
        // The slug after the release number is removed from the canonical URL.
        assertEquals("https://www.discogs.com/release/12345", discogs.canonicalUrl)
        assertNull(MusicPermalinkParser.parse("https://www.discogs.com/master/999"))
        // A master link is not parsed, but isCollectionLink still recognises it.
        assertTrue(MusicPermalinkParser.isCollectionLink("https://www.discogs.com/master/999"))
    }

    @Test
    fun `a copied bandcamp track link with surrounding whitespace still gives its permalink`() {
        // The leading spaces and the trailing newline are trimmed off before the link is read.
        assertEquals(
            "https://artist.bandcamp.com/track/a-song",
            PermalinkUtils.extractTrackUrl("  https://artist.bandcamp.com/track/a-song\n"),
        )
    }

    @Test
    fun `a track page whose additionalProperty is one object still gives its recording, without ids`() {
        // additionalProperty is a single object here, not an array.
        val html = """<script type="application/ld+json">{"@type":"MusicRecording","name":"A Song",""" +
            """"byArtist":{"@type":"MusicGroup","name":"Artist"},""" +
            """"additionalProperty":{"@type":"PropertyValue","name":"track_id","value":123}}</script>"""
        val track = assertNotNull(PermalinkMetadataParser.parseJsonLdTrack(html))
        assertEquals("A Song", track.title)
        // The recording still parses, but trackId stays null although a track_id property is
        // present.
        assertNull(track.trackId)
    }

    @Test
    fun `search results from one source without a usable id stay apart when they are different tracks`() = runBlocking {
        // Both entries below have id 0 and the same host, so only a title and artist similarity of
        // at least 0.8 could merge them.
        val merger = MatchMerger(similarityThreshold = 0.8)
        merger.addMatch(SearchMatch.SearchMatchEntry(0L, "https://soundcloud.com/one/morning-light", matchInfo = SearchMatch.MatchInfo("Morning Light", "First Artist", null, null)))
        merger.addMatch(SearchMatch.SearchMatchEntry(0L, "https://soundcloud.com/two/heavy-rain", matchInfo = SearchMatch.MatchInfo("Heavy Rain", "Second Artist", null, null)))
        // The titles and artists are unrelated, so the merger keeps two entries.
        assertEquals(2, merger.getEntries().size)
    }
}
