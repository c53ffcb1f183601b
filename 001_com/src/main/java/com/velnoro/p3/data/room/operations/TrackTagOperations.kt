package com.velnoro.p3.data.room.operations

private const val TAG = "TrackTagOperations"
private const val DEFAULT_POSITION_GAP = 65536
private const val MINIMUM_POSITION_GAP = 1
private const val LOOKUP_BATCH = 500
