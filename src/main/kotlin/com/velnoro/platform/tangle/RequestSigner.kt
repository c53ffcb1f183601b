/*
 * Signs requests by hashing the body and joining timestamp, method, path and hash into one string.
 * It then HMAC-SHA256-keys that string with the provider's secret and sets two headers.
 */
package com.velnoro.platform.tangle

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class RequestSigner(private val secretProvider: () -> String) {

    fun sign(builder: HttpRequestBuilder, method: String, path: String, body: ByteArray) {
        // Unix seconds; this same value is both signed and sent as a header.
        val timestamp = System.currentTimeMillis() / 1000
        val bodyHashHex = sha256Hex(body)
        val signingString = "$timestamp\n$method\n$path\n$bodyHashHex"

        val signature = hmacSha256Hex(signingString)

        builder.header("X-Tangle-Timestamp", timestamp.toString())
        builder.header("X-Tangle-Signature", signature)
    }

    private fun hmacSha256Hex(message: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        // The secret is fetched on every signature, so a changed secret applies at once.
        val secretKey = SecretKeySpec(secretProvider().toByteArray(Charsets.UTF_8), "HmacSHA256")
        mac.init(secretKey)
        val hash = mac.doFinal(message.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so 32 bytes give 64 characters.
        return hash.joinToString("") { "%02x".format(it) }
    }

    companion object {
        fun sha256Hex(body: ByteArray): String {
            val md = MessageDigest.getInstance("SHA-256")
            val digest = md.digest(body)
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
