package com.velnoro.app.domain.sync

/**
 * Has no members; only the type itself carries meaning.
 */
interface SyncMarker
