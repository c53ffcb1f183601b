package com.velnoro.platform.auth

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Decodes a single JWT claim from the payload segment, without signature verification.
 */
internal object JwtClaimReader {

    /**
     * Returns true if the JWT's `membership_pending` claim is `"true"`; false if it cannot be read.
     */
    fun isMembershipPending(accessToken: String): Boolean =
        try {
            // This compares claim text, so both JSON true and the string "true" match. Any decode
            // error reads as not pending.
            decodeJwtClaim(accessToken, "membership_pending") == "true"
        } catch (_: Throwable) {
            false
        }

    /**
     * Returns the string value of [claim] from the JWT payload, or null if there is no payload
     * or the claim is absent. Throws if the payload cannot be decoded.
     */
    fun readClaim(token: String, claim: String): String? = decodeJwtClaim(token, claim)

    private fun decodeJwtClaim(token: String, claim: String): String? {
        val parts = token.split(".")
        // A token with no dot has no payload and yields null rather than throwing.
        val payload = parts.getOrNull(1) ?: return null
        // base64url → base64 standard (JWTs use URL-safe alphabet without padding)
        val padded = payload
            .replace('-', '+')
            .replace('_', '/')
            .let { base -> base + "=".repeat((4 - base.length % 4) % 4) }
        // A 22-character payload gets "==" to reach 24; a length already divisible by 4 gets no
        // padding.
        val decoded = Base64.Default.decode(padded).decodeToString()
        val claimValue = Json.parseToJsonElement(decoded).jsonObject[claim]
        // jsonPrimitive throws for an object or array claim, and a JSON null comes back as the
        // text "null".
        return claimValue?.jsonPrimitive?.content
    }
}
