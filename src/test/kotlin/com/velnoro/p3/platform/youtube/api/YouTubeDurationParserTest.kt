/*
 * Checks that YouTubeDurationParser.parseDuration turns ISO 8601 hour, minute and second durations
 * into whole seconds, and gives null for other forms.
 */
package com.velnoro.p3.platform.youtube.api

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class YouTubeDurationParserTest {
    @Test
    fun `ISO 8601 video durations become seconds and unsupported forms give null`() {
        // 1 h 2 min 3 s gives 3600 + 120 + 3 = 3723; any part may be absent, as PT1H and PT45S
        // show.
        assertEquals(3723, YouTubeDurationParser.parseDuration("PT1H2M3S"))
        assertEquals(253, YouTubeDurationParser.parseDuration("PT4M13S"))
        assertEquals(3600, YouTubeDurationParser.parseDuration("PT1H"))
        assertEquals(45, YouTubeDurationParser.parseDuration("PT45S"))
        // Live streams report P0D; days and non-ISO text are not durations this parser takes.
        assertNull(YouTubeDurationParser.parseDuration("P0D"))
        assertNull(YouTubeDurationParser.parseDuration("4:13"))
    }
}
