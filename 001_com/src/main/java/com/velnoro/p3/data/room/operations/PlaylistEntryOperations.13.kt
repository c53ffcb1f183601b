package com.velnoro.p3.data.room.operations

/** Default position gap inserted between consecutive items in a playlist. */
private const val DEFAULT_POSITION_GAP = 65_536

/** The smallest strictly positive between-entry gap ever assigned. */
private const val MINIMUM_POSITION_GAP = 1

/** Lower bound for the step between positions within a window. */
private const val WINDOW_MIN_STEP = 1024L
