package com.velnoro.p3.logging

object HexEncoder {
    /**
     * Returns the lowercase hex form of the SHA-256 digest of [bytes].
     */
    fun toHex(bytes: ByteArray): String =
      Sha256.sha256(bytes).joinToString("") { byte ->
        val value = byte.toInt() and 0xFF
        "${"0123456789abcdef"[value shr 4]}${"0123456789abcdef"[value and 0x0F]}"
      }
}

// The extension form that files importing `toHex` use.
fun ByteArray.toHex(): String = HexEncoder.toHex(this)
