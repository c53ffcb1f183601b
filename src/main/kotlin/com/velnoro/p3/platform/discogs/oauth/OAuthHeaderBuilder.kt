/*
 * Builds an OAuth 1.0 Authorization header value signed with HMAC-SHA1. buildAuthorizationHeader
 * collects the protocol parameters first. It builds the signature base string from the method, the
 * normalized URL and the sorted, encoded parameters. It signs that string with a key made from the
 * consumer and token secrets through the injected Signer. The signature is then added to the
 * protocol parameters to form the header. Each call makes a fresh nonce and timestamp, so two
 * headers for the same request differ.
 */
package com.velnoro.p3.platform.discogs.oauth

import com.velnoro.platform.spotify.api.AuthApiUtils
import io.ktor.http.Url
import io.ktor.http.encodeURLParameter
import kotlin.random.Random

class OAuthHeaderBuilder(
    private val consumerKey: String,
    private val consumerSecret: String,
    private val signer: Signer,
) {
    fun buildAuthorizationHeader(
        method: String,
        url: String,
        token: String? = null,
        tokenSecret: String = "",
        callback: String? = null,
        verifier: String? = null,
        extra: Map<String, String> = emptyMap(),
    ): String {
        // Optional token, callback and verifier entries are added only when non-null, so they are
        // left out of both the signature and the header when absent.
        val oauthParams = buildMap {
            put("oauth_consumer_key", consumerKey)
            put("oauth_nonce", nonce())
            put("oauth_signature_method", "HMAC-SHA1")
            put("oauth_timestamp", timestamp())
            put("oauth_version", "1.0")
            token?.let { put("oauth_token", it) }
            callback?.let { put("oauth_callback", it) }
            verifier?.let { put("oauth_verifier", it) }
        }

        // Extra parameters take part in the signature but are not written into the header.
        val signatureBase = buildSignatureBase(method, url, oauthParams + extra)
        val signingKey = buildSigningKey(tokenSecret)
        val signature = signer.sign(signingKey, signatureBase)

        // The signature is added only after signing, so it never becomes part of its own base
        // string.
        val finalParams = oauthParams + mapOf("oauth_signature" to signature)

        // Example output: OAuth oauth_consumer_key="k", oauth_nonce="…", … with keys in ascending
        // order and each value percent-encoded inside quotes.
        return "OAuth " + finalParams.entries
            .sortedBy { it.key }
            .joinToString(", ") { (k, v) -> "${percentEncode(k)}=\"${percentEncode(v)}\"" }
    }

    private fun buildSignatureBase(method: String, url: String, params: Map<String, String>): String {
        val m = method.uppercase()
        val base = normalizeUrl(url)
        val normalizedParams = encodeParams(params)
        return listOf(
            percentEncode(m),
            percentEncode(base),
            percentEncode(normalizedParams)
        ).joinToString("&")
    }

    private fun normalizeUrl(url: String): String {
        val u = Url(url)
        val scheme = u.protocol.name
        val port = when {
            scheme == "http" && u.port == 80 -> ""
            scheme == "https" && u.port == 443 -> ""
            u.port == 0 -> ""
            else -> ":${u.port}"
        }
        val path = u.encodedPath.ifBlank { "/" }
        return "$scheme://${u.host}$port$path"
    }

    // Parameters are sorted by name, then by value, before being joined.
    private fun encodeParams(params: Map<String, String>): String {
        return params.entries
            .mapNotNull { (k, v) -> Pair(k, v) }
            .sortedWith(compareBy<Pair<String, String>>({ it.first }, { it.second }))
            .joinToString("&") { (k, v) -> "${percentEncode(k)}=${percentEncode(v)}" }
    }

    /**
     * Both parts are encoded and joined by "&"; with an empty token secret the key ends in "&".
     */
    private fun buildSigningKey(tokenSecret: String): String =
        "${percentEncode(consumerSecret)}&${percentEncode(tokenSecret)}"

    /**
     * Converts milliseconds to whole seconds, e.g. 12345678 ms gives "12345".
     */
    private fun timestamp(): String = AuthApiUtils.nowMillis().div(1000).toString()

    private fun nonce(): String {
        // The 36-character lowercase alphanumeric alphabet makes a 16-character nonce that needs
        // no percent-encoding.
        val chars = ('a'..'z') + ('0'..'9')
        return (0 until 16).map { chars[Random.nextInt(chars.size)] }.joinToString("")
    }

    /**
     * spaceToPlus = false makes a space encode as %20 rather than "+".
     */
    private fun percentEncode(value: String): String = value.encodeURLParameter(spaceToPlus = false)
}
