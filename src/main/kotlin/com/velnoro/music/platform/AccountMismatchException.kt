/*
 * Exception with a fixed message saying the two accounts differ.
 */
package com.velnoro.music.platform

class AccountMismatchException() : Exception(
    "The Bandcamp username and the Subsonic sign-in are different accounts"
)
