/*
 * Builds salted-token credentials: create keeps only md5Hex of password plus salt, never the
 * password, and randomSalt draws the salt from the Random it is given, so a seeded one repeats it.
 */
package com.velnoro.p3.platform.subsonic

import com.velnoro.p3.logging.md5Hex
import kotlin.random.Random

/**
 * Subsonic token authentication: [token] is md5(password + [salt]); the password itself is
 * never stored.
 */
data class SubsonicCredentials(
    override val username: String,
    val salt: String,
    val token: String,
) : SubsonicAuth {
    override fun queryParameters(): Map<String, String> = mapOf("u" to username, "t" to token, "s" to salt)

    companion object {
        private const val SALT_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789"
        private const val SALT_LENGTH = 12

        fun create(username: String, password: String, salt: String): SubsonicCredentials =
            SubsonicCredentials(username, salt, md5Hex(password + salt))

        // Each of the 12 characters is drawn on its own from the 36 lowercase letters and digits.
        fun randomSalt(random: Random): String =
            String(CharArray(SALT_LENGTH) { SALT_CHARS[random.nextInt(SALT_CHARS.length)] })
    }
}
