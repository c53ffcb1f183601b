package com.velnoro.p3.api.artwork

import kotlinx.serialization.Serializable

// Wire format returned after an artwork upload: the content hash and the stored media key.

@Serializable
data class ArtworkUploadResponse(val sha256: String, val mediaKey: String)
