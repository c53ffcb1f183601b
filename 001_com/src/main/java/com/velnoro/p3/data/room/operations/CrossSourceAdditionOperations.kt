package com.velnoro.p3.data.room.operations

/**
 * Equals 2^16, so one gap can be halved sixteen times before reaching 1.
 */
private const val DEFAULT_POSITION_GAP = 65536

private const val TAG = "CrossSourceAdditionOps"
