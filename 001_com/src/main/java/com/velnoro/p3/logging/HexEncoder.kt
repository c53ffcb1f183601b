package com.velnoro.p3.logging

/**
 * Returns the lowercase hex form of the SHA-256 digest of [bytes].
 */
fun toHex(bytes: ByteArray): String =
  sha256(bytes).joinToString("") { byte ->
    val value = byte.toInt() and 0xFF
    "${"0123456789abcdef"[value shr 4]}${"0123456789abcdef"[value and 0x0F]}"
  }
