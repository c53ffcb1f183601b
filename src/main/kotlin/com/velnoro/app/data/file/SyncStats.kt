/*
 * Sealed root for both sync stats kinds, so a when over them can be exhaustive.
 */
package com.velnoro.app.data.file

sealed interface SyncStats
