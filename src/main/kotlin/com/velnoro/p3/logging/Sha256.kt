package com.velnoro.p3.logging

import java.security.MessageDigest

object Sha256 {
    /**
     * Hashes the UTF-8 bytes of s; the result is always 32 bytes.
     */
    fun sha256Text(s: String): ByteArray = sha256(s.encodeToByteArray())

    fun sha256(bytes: ByteArray): ByteArray =
      MessageDigest
        .getInstance("SHA-256")
        .digest(bytes)
}

// The form that files importing the function itself use.
fun sha256Text(s: String): ByteArray = Sha256.sha256Text(s)
