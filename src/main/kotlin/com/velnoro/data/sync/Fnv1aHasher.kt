package com.velnoro.data.sync

/**
 * Deterministic 64-bit FNV-1a hash of a string's UTF-8 bytes, rendered in base 16.
 */
object Fnv1aHasher {
  fun hash(s: String): String {
    // 64-bit FNV offset basis, as a signed Long.
    var hash = -0x340d631b7bdddcdbL
    s.encodeToByteArray().forEach { byte ->
      hash = (hash xor (byte.toLong() and 0xFFL)) * 0x100000001b3L
    }
    // Unsigned, so never negative; unpadded, so length varies.
    return hash.toULong().toString(radix = 16)
  }
}
