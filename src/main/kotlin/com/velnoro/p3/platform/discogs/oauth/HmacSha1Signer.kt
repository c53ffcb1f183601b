/*
 * Signs data with HMAC-SHA1, using the UTF-8 bytes of both key and data, and returns the digest as
 * standard Base64.
 */
package com.velnoro.p3.platform.discogs.oauth

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class HmacSha1Signer : Signer {
    override fun sign(key: String, data: String): String {
        // A new Mac is created on every call, so one signer can be shared without keeping any
        // state between calls.
        val mac = Mac.getInstance("HmacSHA1")
        val secretKey = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA1")
        mac.init(secretKey)
        return Base64.getEncoder().encodeToString(mac.doFinal(data.toByteArray(Charsets.UTF_8)))
    }
}
