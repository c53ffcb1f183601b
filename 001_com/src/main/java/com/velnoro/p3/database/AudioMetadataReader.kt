package com.velnoro.p3.database

import com.velnoro.app.data.file.readPlatformSpecificMetadata

/**
 * Function value for readPlatformSpecificMetadata; the returned map may hold null values.
 */
internal val audioMetadataReader: (String) -> Map<String, Any?> = ::readPlatformSpecificMetadata
