/*
 * Pairs each peak with up to five later peaks and packs every pair into one sortable Long.
 */
package com.velnoro.p3.domain.fingerprint

// Convert one set of local maxima into anchor-target pairs.
object FingerprintExtractor2 {
    fun extract(fingerprint: Fingerprint) = buildEntries(
        fingerprint.peakFrames, fingerprint.peakBins64, fingerprint.frameCount)

    // Build pair hashes from anchor-target time/frequency relationships.
    fun buildEntries(frames: IntArray, bin64s: IntArray, frameCount: Int): Fingerprint2 {
        // Five slots per anchor already hold every possible pair, so the growth step below never
        // fires.
        var entries = LongArray(frames.size * 5); var n = 0
        frames.indices.forEach { a ->
            val af = frames[a]; val ab = bin64s[a] / 64; var targets = 0
            for (b in a + 1..<frames.size) {
                if (targets == 5) break
                val dt = frames[b] - af; val db = bin64s[b] / 64 - ab
                if (dt < 4) continue
                // Breaking here relies on frames being in ascending order.
                if (dt > 250) break
                if (db !in -400..400) continue
                if (n == entries.size) entries = entries.copyOf(n * 2 + 1)
                // The high word packs anchor bin, bin gap shifted into 112..912, and frame gap at
                // ten bits each; the low word is the anchor frame.
                entries[n++] = (((ab and 0x3FF shl 20) or (db + 512 and 0x3FF shl 10)
                        or (dt and 0x3FF)).toLong() shl 32) or af.toLong()
                targets++
            }
        }
        // Sorting groups equal pair hashes together, ordered by anchor frame.
        return Fingerprint2(entries.copyOf(n).also { it.sort() }, frameCount)
    }
}
