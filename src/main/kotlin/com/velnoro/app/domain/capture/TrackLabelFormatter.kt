/*
 * Builds a position label: 2, 5 and kind album give Track 2/5, other kinds Slide 2/5; null when
 * position is under 1, total under 2 or position exceeds total.
 */
package com.velnoro.app.domain.capture

object TrackLabelFormatter {
    fun formatTrackLabel(position: Int?, total: Int?, kind: String?): String? {
        val p = position?.takeIf { it > 0 } ?: return null
        val t = total?.takeIf { it > 1 } ?: return null
        if (p > t) return null
        return if (kind == "album" || kind == "capture_collection") {
            "Track $p/$t"
        } else {
            "Slide $p/$t"
        }
    }
}
