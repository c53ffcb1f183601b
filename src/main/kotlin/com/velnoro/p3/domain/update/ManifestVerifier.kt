/*
 * Checks an update manifest against a two-line signature text. The first line is a key id and the
 * second is the signature in hex. verifyManifest parses this text with parseManifestLine, picks
 * the matching key from the caller's list, and runs an Ed25519 check through the JDK provider
 * after wrapping the raw key in an X.509 header. Signature text that doesn't parse, or a signature
 * that doesn't verify, gives false.
 */
package com.velnoro.p3.domain.update

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * These patterns accept lowercase hex only: 64 characters (32 bytes) for a key id and 128
 * characters (64 bytes) for a signature.
 */
private val sha256HexPattern = Regex("^[0-9a-f]{64}$")
private val sha512HexPattern = Regex("^[0-9a-f]{128}$")

object UpdateSignature {
    internal fun parseManifestLine(text: String): ParsedUpdateSignature? {
        val lines = text
            .trim()
            .split('\n', '\r')
            .filter { it.isNotBlank() }

        // Blank pieces left by splitting CRLF are dropped first, so "id\r\nsig" still counts as
        // two lines.
        if (lines.size != 2) return null

        val keyId = lines[0].trim()
        val signatureHex = lines[1].trim()
        if (!sha256HexPattern.matches(keyId) || !sha512HexPattern.matches(signatureHex)) return null

        return ParsedUpdateSignature(
            keyId = keyId,
            signature = hexToBytes(signatureHex)
        )
    }

    fun verifyManifest(
        manifestBytes: ByteArray,
        signatureText: String,
        trustedKeys: List<UpdatePublicKey>
    ): Boolean {
        val parsed = parseManifestLine(signatureText) ?: return false
        // The first key with a matching id is used; an unknown id returns false before any crypto
        // work.
        val trustedKey = trustedKeys.firstOrNull { it.id == parsed.keyId } ?: return false

        return verifyEd25519(
            publicKey = hexToBytes(trustedKey.rawPublicKey),
            message = manifestBytes,
            signature = parsed.signature
        )
    }

    fun verifyEd25519(
        publicKey: ByteArray,
        message: ByteArray,
        signature: ByteArray
    ): Boolean {
        // This check is needed because callers can pass unchecked byte arrays to this public
        // method.
        if (publicKey.size != 32 || signature.size != 64) return false

        return try {
            val key = KeyFactory.getInstance("Ed25519")
                .generatePublic(X509EncodedKeySpec(wrapEd25519PublicKey(publicKey)))
            Signature.getInstance("Ed25519").run {
                initVerify(key)
                update(message)
                verify(signature)
            }
        } catch (_: Exception) {
            false
        }
    }

    // Prepends the X.509 SubjectPublicKeyInfo header so a raw 32-byte Ed25519 key can be decoded.
    fun wrapEd25519PublicKey(raw: ByteArray): ByteArray {
        val prefix = byteArrayOf(
            0x30,
            0x2a,
            0x30,
            0x05,
            0x06,
            0x03,
            0x2b,
            0x65,
            0x70,
            0x03,
            0x21,
            0x00
        )
        return prefix + raw
    }

    // Each pair of characters becomes one byte, so "0aff" gives [10, -1]. An odd trailing
    // character is ignored, and a non-hex character makes toInt throw.
    fun hexToBytes(hex: String): ByteArray {
        val bytes = ByteArray(hex.length / 2)
        var index = 0
        while (index < bytes.size) {
            bytes[index] = hex.substring(index * 2, index * 2 + 2).toInt(16).toByte()
            index += 1
        }
        return bytes
    }
}
