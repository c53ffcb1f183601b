package com.velnoro.layout.domain.graph.flowfield

/**
 * FNV-1a string hashing and 32-bit mix hashing, deterministic for a given
 * input.
 */
object FlowFieldHashes {
  internal fun fnv1aHash(value: String): Int {
    // These are the 32-bit FNV offset basis and prime; Int overflow gives the needed mod 2^32 wrap.
    // It hashes UTF-16 chars, not bytes.
    var hash = 0x811C9DC5.toInt()
    for (char in value) {
      hash = hash xor char.code
      hash *= 0x01000193
    }
    return hash
  }

  internal fun mixHash(value: Int): Int {
    var mixed = value
    mixed = mixed xor (mixed ushr 16)
    mixed *= 0x85EBCA6B.toInt()
    mixed = mixed xor (mixed ushr 13)
    mixed *= 0xC2B2AE35.toInt()
    mixed = mixed xor (mixed ushr 16)
    return mixed
  }
}
