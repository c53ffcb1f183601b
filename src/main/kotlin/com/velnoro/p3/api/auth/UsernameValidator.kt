/*
 * Cleans and checks usernames: normalize trims whitespace and drops a leading @, and isValid
 * accepts 3 to 24 ASCII letters, digits, underscores or dots.
 */
package com.velnoro.p3.api.auth

object UsernameValidator {

    private val usernamePattern: Regex =
        Regex("^[A-Za-z0-9_.]+$")

    fun normalize(raw: String): String {
        // Only one @ is removed, so "@@bob" becomes "@bob", which isValid rejects.
        return raw
            .trim()
            .removePrefix("@")
    }

    fun isValid(username: String): Boolean {
        if (username.length !in 3..24) return false
        return usernamePattern.matches(username)
    }

    private val disallowedCharsPattern: Regex = Regex("[^a-z0-9_.]")
}
