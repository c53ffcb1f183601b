/*
 * Checks that ITunesLibraryParser turns the plist XML of an exported library into a snapshot of
 * tracks and playlists. Each test passes parseLibrary the raw text and an optional location, which
 * the snapshot gives back as libraryLocation. The assertions cover upper-casing and zero-padding
 * of ids, decoding of file URLs, and skipping tracks and playlists that have no persistent id.
 * They also cover how playlists are classified, and that input without sections gives an empty
 * snapshot.
 */
package com.velnoro.platform.itunes

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ITunesLibraryParserTest {

    /**
     * Three tracks: one complete, one without Location and one without Persistent ID. Five
     * playlists: one without a Playlist Persistent ID, and Set, which lists track ids 102, 999 and
     * 101 in that order.
     */
    private val libraryXml = """
        <?xml version="1.0" encoding="UTF-8"?>
        <plist version="1.0">
        <dict>
            <key>Library Persistent ID</key><string>abcdef0123456789</string>
            <key>Tracks</key>
            <dict>
                <key>101</key>
                <dict>
                    <key>Track ID</key><integer>101</integer>
                    <key>Persistent ID</key><string>255</string>
                    <key>Name</key><string>Rock &amp; Roll</string>
                    <key>Artist</key><string>Band</string>
                    <key>BPM</key><integer>128</integer>
                    <key>Total Time</key><integer>215000</integer>
                    <key>Location</key><string>file://localhost/Users/me/Music/Caf%C3%A9%20Song.mp3</string>
                </dict>
                <key>102</key>
                <dict>
                    <key>Track ID</key><integer>102</integer>
                    <key>Persistent ID</key><string>1111222233334444</string>
                    <key>Name</key><string>No File</string>
                </dict>
                <key>103</key>
                <dict>
                    <key>Track ID</key><integer>103</integer>
                    <key>Name</key><string>No persistent id</string>
                </dict>
            </dict>
            <key>Playlists</key>
            <array>
                <dict>
                    <key>Name</key><string>Everything</string>
                    <key>Master</key><true/>
                    <key>Playlist Persistent ID</key><string>AAAAAAAAAAAAAAAA</string>
                </dict>
                <dict>
                    <key>Name</key><string>Music</string>
                    <key>Playlist Persistent ID</key><string>BBBBBBBBBBBBBBBB</string>
                </dict>
                <dict>
                    <key>Name</key><string>Purchased</string>
                    <key>Playlist Persistent ID</key><string>CCCCCCCCCCCCCCCC</string>
                </dict>
                <dict>
                    <key>Name</key><string>Set</string>
                    <key>Playlist Persistent ID</key><string>dddddddddddddddd</string>
                    <key>Playlist Items</key>
                    <array>
                        <dict><key>Track ID</key><integer>102</integer></dict>
                        <dict><key>Track ID</key><integer>999</integer></dict>
                        <dict><key>Track ID</key><integer>101</integer></dict>
                    </array>
                </dict>
                <dict>
                    <key>Name</key><string>No id</string>
                </dict>
            </array>
        </dict>
        </plist>
    """.trimIndent()

    @Test
    fun `an exported Library xml file gives its tracks and playlists`(@TempDir dir: File) {
        // The text is written to a real file so that a real path can be passed in and compared
        // with libraryLocation.
        val file = File(dir, "Library.xml").apply { writeText(libraryXml) }

        val snapshot = ITunesLibraryParser.parseLibrary(file.readText(), file.path)

        // The library id written in lower case comes back upper-cased.
        assertEquals("ABCDEF0123456789", snapshot.libraryPersistentId)
        assertEquals(file.path, snapshot.libraryLocation)
        // The track without a Persistent ID is skipped.
        assertEquals(listOf("00000000000000FF", "1111222233334444"), snapshot.tracks.map { it.persistentId })
        // Track 101 comes first; the Persistent ID 255 is expected zero-padded to sixteen
        // upper-case hex digits, 00000000000000FF, while 1111222233334444 stays as written.
        val first = snapshot.tracks[0]
        // The XML entity &amp; in the name is unescaped to a plain ampersand.
        assertEquals("Rock & Roll", first.title)
        assertEquals(128, first.bpm)
        assertEquals(215000, first.durationMs)
        assertEquals("/Users/me/Music/Café Song.mp3", first.location)
        assertEquals(ITunesLocationKind.File, first.locationKind)
        // Track 102 has no Location key, so its location kind is Missing.
        assertEquals(ITunesLocationKind.Missing, snapshot.tracks[1].locationKind)

        // The playlist without a persistent id is skipped; items keep their order and unknown track ids are dropped.
        val byName = snapshot.playlists.associateBy { it.name }
        // Playlists keep their XML order, and No id is left out because it has no persistent id.
        assertEquals(listOf("Everything", "Music", "Purchased", "Set"), snapshot.playlists.map { it.name })
        // The Master flag makes Everything the Library kind.
        assertEquals(ITunesDistinguishedKind.Library, byName.getValue("Everything").distinguishedKind)
        // "Music" needs the Music flag as well as the name.
        assertEquals(ITunesDistinguishedKind.User, byName.getValue("Music").distinguishedKind)
        // Purchased has no flags either, yet it is expected as Other, while Music is User.
        assertEquals(ITunesDistinguishedKind.Other, byName.getValue("Purchased").distinguishedKind)
        // Playlist ids are upper-cased in the same way as the library id.
        assertEquals("DDDDDDDDDDDDDDDD", byName.getValue("Set").persistentId)
        // Item track ids are mapped to track persistent ids in list order: 102 first, then 101,
        // while 999 matches no track and is dropped.
        assertEquals(listOf("1111222233334444", "00000000000000FF"), byName.getValue("Set").trackPersistentIds)
    }

    @Test
    fun `a location with letters left unescaped beside escaped ones keeps them`() {
        val xml = "<plist><dict><key>Tracks</key><dict><key>1</key><dict><key>Track ID</key><integer>1</integer>" +
            "<key>Persistent ID</key><string>1111222233334444</string>" +
            "<key>Location</key><string>file:///Users/me/Music/Beyoncé/Halo%20Live.m4a</string></dict></dict></dict></plist>"

        val snapshot = ITunesLibraryParser.parseLibrary(xml, null)

        // Only the escapes are decoded; the é that was never escaped comes through unchanged.
        assertEquals("/Users/me/Music/Beyoncé/Halo Live.m4a", snapshot.tracks.single().location)
    }

    @Test
    fun `a file without track or playlist sections gives an empty snapshot`() {
        // A plist dict with no Tracks, no Playlists and no Library Persistent ID key.
        val snapshot = ITunesLibraryParser.parseLibrary("<plist><dict></dict></plist>", null)

        assertTrue(snapshot.tracks.isEmpty())
        assertTrue(snapshot.playlists.isEmpty())
        // A missing library id is expected as null, not as an empty string.
        assertEquals(null, snapshot.libraryPersistentId)
    }
}
