package com.velnoro.p3.database

import com.velnoro.app.data.file.readAudioMetadata

/**
 * Function value for readAudioMetadata; the returned map may hold null values.
 */
internal val audioMetadataReader: (String) -> Map<String, Any?> = ::readAudioMetadata
