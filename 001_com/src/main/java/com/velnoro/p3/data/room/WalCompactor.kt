package com.velnoro.p3.data.room

/**
 * Size limit for the WAL file: 64 MiB.
 */
const val WAL_SIZE_LIMIT_BYTES = 64L * 1024L * 1024L
