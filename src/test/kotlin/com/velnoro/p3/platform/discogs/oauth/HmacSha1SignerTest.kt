package com.velnoro.p3.platform.discogs.oauth

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class HmacSha1SignerTest {
    @Test
    fun `signs with HMAC-SHA1 and standard padded Base64 as OAuth 1_0a requires`() {
        // RFC 2202, test case 2: HMAC-SHA1("Jefe", "what do ya want for nothing?")
        // = effcdf6ae5eb2fa2d27416d5f184df9c259a7c79.
        assertEquals("7/zfauXrL6LSdBbV8YTfnCWafHk=", HmacSha1Signer().sign("Jefe", "what do ya want for nothing?"))
    }
}
