/*
 * Builds version 7 UUID strings from a millisecond timestamp and random bits, and reads that
 * timestamp back out of such a string.
 */
package com.velnoro.p3.logging

import kotlin.random.Random
import kotlin.time.Clock

object UuidV7 {
  fun newUuidV7At(
    nowMs: Long = Clock.System.now().toEpochMilliseconds(),
    random: Random = Random.Default,
  ): String {
    require(nowMs >= 0) { "nowMs must be non-negative" }

    // For nowMs 0x0123456789AB this gives 01234567 and the next line gives 89ab; extractTimestamp
    // joins them as the first 12 hex digits.
    val timestampHigh = (nowMs shr 16) and 0xFFFF_FFFFL
    val timestampLow = nowMs and 0xFFFFL
    val versionAndRandA = 0x7000L or random.nextInt(1 shl 12).toLong()
    // The top two bits are set to 10, so the fourth group starts with 8, 9, a or b.
    val variantAndRandB = 0x8000_0000_0000_0000uL.toLong() or (random.nextLong() and 0x3FFF_FFFF_FFFF_FFFFL)

    val group1 = timestampHigh
    val group2 = timestampLow
    val group3 = versionAndRandA
    val group4 = variantAndRandB ushr 48
    val group5 = variantAndRandB and 0x0000_FFFF_FFFF_FFFFL

    return buildString {
      append(group1.hexPadded(8))
      append('-')
      append(group2.hexPadded(4))
      append('-')
      append(group3.hexPadded(4))
      append('-')
      append(group4.hexPadded(4))
      append('-')
      append(group5.hexPadded(12))
    }
  }

  fun extractTimestamp(uuid: String): Long? {
    val normalized = uuid.replace("-", "")
    // Index 12 holds the version digit, so any other digit there gives null.
    if (normalized.length != 32 || normalized[12] != '7') return null
    return normalized.take(12).toLongOrNull(16)
  }

  private fun Long.hexPadded(width: Int): String =
    toULong().toString(16).padStart(width, '0').takeLast(width)
}
