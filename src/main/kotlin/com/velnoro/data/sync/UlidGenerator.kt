package com.velnoro.data.sync

import kotlin.random.Random
import kotlin.time.Clock

/**
 * Minimal ULID-style generator.
 *
 * - Uses Crockford Base32.
 * - 10 chars of timestamp (ms since epoch) + 16 chars of randomness (80 bits).
 */
public object UlidGenerator {
    /**
     * Symbols are in ascending ASCII order, so string order matches timestamp order.
     */
    private const val ALPHABET: String = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    public fun newUlid(timestampMs: Long = Clock.System.now().toEpochMilliseconds()): String {
        require(timestampMs >= 0L) { "timestampMs must be non-negative" }
        val randomBytes = Random.nextBytes(ByteArray(10))
        return encodeTime(timestampMs) + encodeRandom(randomBytes)
    }

    private fun encodeTime(timestampMs: Long): String {
        val sb = StringBuilder(10)
        // Shifts 45 to 0 give ten 5-bit groups (50 bits), most significant first. Higher timestamp
        // bits are dropped.
        var shift = 45
        while (shift >= 0) {
            val index = ((timestampMs shr shift) and 31L).toInt()
            sb.append(ALPHABET[index])
            shift -= 5
        }
        return sb.toString()
    }

    private fun encodeRandom(bytes: ByteArray): String {
        // 10 bytes => 80 bits => 16 base32 chars.
        val out = StringBuilder(16)
        var buffer = 0
        var bitCount = 0
        for (b in bytes) {
            buffer = (buffer shl 8) or (b.toInt() and 0xFF)
            bitCount += 8
            // Emit every complete 5-bit group, most significant first.
            while (bitCount >= 5) {
                // Stale high bits in buffer are masked off by `and 31`. bitCount never exceeds 12,
                // so Int overflow is harmless.
                out.append(ALPHABET[(buffer shr (bitCount - 5)) and 31])
                bitCount -= 5
            }
        }
        return out.toString()
    }
}
