package com.velnoro.p3.data.room

/**
 * Chunk size of 50. It is private, so only code in TangleRepositoryFacade.kt can read it.
 */
private const val MERGE_TRANSACTION_CHUNK = 50
