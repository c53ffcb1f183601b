/*
 * Checks that the match cache is shared across users. One signed-in MatchCacheClient submits a
 * merge of a Spotify id and a SoundCloud id. A second client, signed in as another user, looks up
 * the Spotify id and gets the SoundCloud id back under the same tangle id. Both clients share one
 * RequestSigner that reads the backend's current URL, and the backend is closed after each test.
 */
package com.velnoro.p3.platform.matchcache

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.platform.tangle.RequestSigner
import com.velnoro.stubs.backend.StandInBackend
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class MatchCacheJobTest {
    private val backend = StandInBackend()

    @AfterTest
    fun tearDown() = backend.close()

    @Test
    fun `a merge reported by one user is found by another's lookup`() = runBlocking {
        // The signer takes a lambda, so it reads the backend's URL when it signs and not when it
        // is built.
        val signer = RequestSigner { backend.environment.currentDefaultUrl }
        val reporter = MatchCacheClient(backend.http, backend.environment, signer, backend.signIn("lu@example.org").tokens, backend.logger)
        // assertNotNull fails the test if submitMerge returns null, and otherwise hands back the
        // non-null result.
        val merged = assertNotNull(reporter.submitMerge(
            MergeSubmission(
                listOf(MergeTrackIdentifier(SourceType.Spotify, "sp-1"), MergeTrackIdentifier(SourceType.Soundcloud, "sc-9")),
                MergeOrigin.MANUAL,
                TrackMetadata(title = "Low Tide", artists = listOf("Quiet Label")),
            ),
        ))
        // Two identifiers were submitted, so the merge links 2 tracks.
        assertEquals(2, merged.linkedCount)

        val looker = MatchCacheClient(backend.http, backend.environment, signer, backend.signIn("mo@example.org").tokens, backend.logger)
        // The set limits the lookup's answers to SoundCloud targets.
        val lookup = assertNotNull(looker.lookupMatch(SourceType.Spotify, "sp-1", setOf(SourceType.Soundcloud)))
        assertEquals(merged.tangleId, lookup.tangleId)
        // The lookup returns only the other id of the merge, and the metadata given by the first
        // user comes back with it.
        assertEquals(listOf("sc-9"), lookup.matches.map { it.targetTrackId })
        assertEquals("Low Tide", lookup.matches.single().trackMetadata?.title)
    }
}
