package com.velnoro.p3.domain.fingerprint

// Pair-fingerprint set with canonical sorted entries.
class Fingerprint2(val entries: LongArray, val frameCount: Int)
