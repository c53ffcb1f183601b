/*
 * Pairs a key id string with the raw bytes of a signature.
 */
package com.velnoro.p3.domain.update

internal data class ParsedUpdateSignature(val keyId: String, val signature: ByteArray)
