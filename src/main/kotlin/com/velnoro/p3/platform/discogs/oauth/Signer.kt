/*
 * Contract for producing a signature string from a key and data.
 */
package com.velnoro.p3.platform.discogs.oauth

interface Signer {
    fun sign(key: String, data: String): String
}
