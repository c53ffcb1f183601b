package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.p3.data.room.entities.ImageEntity
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.app.domain.capture.MediaUrlResolver

/**
 * Client-side image resolution: stable image keys, entity creation and updates,
 * and lookups of existing image entities.
 */
object ImageResolver {

    /**
     * Resolve a stable client key for an image entity.
     * Order: url (if it is a URL) > path (hashed) > url fallback > hash of empty string.
     */
    fun resolveKey(entity: ImageEntity): String =
        when {
            // A url that is not a URL is used only when there is no path.
            !entity.url.isNullOrBlank() && isUrl(entity.url) -> entity.url
            !entity.path.isNullOrBlank() -> toImageKey(entity.path)
            !entity.url.isNullOrBlank() -> entity.url
            else -> toImageKey("")
        }

    /**
     * Generate a deterministic image key from input text.
     */
    fun toImageKey(input: String): String {
        val hashValue = Fnv1aHasher.hash(input)
        // The "image:" prefix is what updateEntity checks to recognise a url that only holds a
        // key.
        return "image:$hashValue"
    }

    /**
     * Check if input is a URL.
     */
    fun isUrl(input: String): Boolean = MediaUrlResolver.isHttpUrl(input)

    /**
     * Create a new ImageEntity from a source string; the source is stored as the url in both cases.
     */
    fun fromSource(source: String): ImageEntity =
        if (isUrl(source)) {
            ImageEntity(imageType = "url", path = null, url = source)
        } else {
            ImageEntity(imageType = "file", path = null, url = source)
        }

    /**
     * Create a new ImageEntity from extended source data.
     */
    fun createEntity(
        source: String,
        url: String?,
        path: String?,
        imageType: String,
        mirrorKey: String?,
        mirrorUrl: String?,
    ): ImageEntity {
        val resolvedPath = path?.takeIf { it.isNotBlank() }
        val resolvedUrl = when {
            url != null && url.isNotBlank() -> url
            isUrl(source) -> source
            resolvedPath != null -> null
            else -> source
        }
        val resolvedImageType = imageTypeFor(null, source, resolvedUrl, resolvedPath, imageType)
        val resolvedMirrorKey = mirrorKey?.takeIf { it.isNotBlank() }
        // A mirror url is only kept together with a mirror key
        val resolvedMirrorUrl = if (!mirrorKey.isNullOrBlank() && !mirrorUrl.isNullOrBlank()) mirrorUrl else null
        // The stored url is the caller's non-blank url, otherwise the source when it is a URL,
        // otherwise null when a path exists, otherwise the raw source. For example, source
        // "cover.jpg" with path "/a/cover.jpg" gives url null and type "file".
        return ImageEntity(
            imageType = resolvedImageType,
            path = resolvedPath,
            url = resolvedUrl,
            mirrorKey = resolvedMirrorKey,
            mirrorUrl = resolvedMirrorUrl,
        )
    }

    /**
     * Update an existing ImageEntity with new source data.
     */
    fun updateEntity(
        entity: ImageEntity,
        source: String,
        url: String?,
        path: String?,
        imageType: String,
        mirrorKey: String?,
        mirrorUrl: String?,
    ): ImageEntity {
        // A null or blank path keeps the existing path, so an update never clears a path.
        val resolvedPath = path?.takeIf { it.isNotBlank() } ?: entity.path
        val resolvedMirrorKey = mirrorKey?.takeIf { it.isNotBlank() }
        // A new mirror key brings its own mirror url, which may be null. Without a new key the old
        // pair is kept, as line 111 also keeps the old key.
        val resolvedMirrorUrl = if (resolvedMirrorKey != null) {
            mirrorUrl?.takeIf { it.isNotBlank() }
        } else {
            entity.mirrorUrl
        }
        val resolvedUrl = when {
            url != null && url.isNotBlank() -> url
            // Drop a url that only holds the image key once a path is known
            resolvedPath != null && resolvedPath.isNotBlank() && entity.url == source && source.startsWith("image:") -> null
            else -> entity.url
        }
        val resolvedImageType = imageTypeFor(entity, source, resolvedUrl, resolvedPath, imageType)
        return entity.copy(
            imageType = resolvedImageType,
            path = resolvedPath,
            url = resolvedUrl,
            mirrorKey = resolvedMirrorKey ?: entity.mirrorKey,
            mirrorUrl = resolvedMirrorUrl,
        )
    }

    /**
     * Determine the correct image type based on available data.
     */
    private fun imageTypeFor(
        entity: ImageEntity?,
        source: String,
        url: String?,
        path: String?,
        imageType: String,
    ): String =
        when {
            // An explicit type wins unless it is blank or "placeholder". The previous type of the
            // entity is used only when url, path and source decide nothing.
            imageType.isNotBlank() && imageType != "placeholder" -> imageType
            !url.isNullOrBlank() && isUrl(url) -> "url"
            !path.isNullOrBlank() -> "file"
            isUrl(source) -> "url"
            entity?.imageType?.isNotBlank() == true && entity.imageType != "placeholder" -> entity.imageType
            else -> "file"
        }

    /**
     * Convert ImageEntity to domain ImageItem with proper fallback order.
     */
    fun toImageItem(entity: ImageEntity): ImageItem? =
        when {
            entity.imageType == "file" && !entity.path.isNullOrBlank() -> ImageItem.FileItem(entity.path)
            entity.imageType == "url" && entity.url != null && isUrl(entity.url) -> ImageItem.UrlItem(entity.url)
            // This also accepts a URL on a "file" row that has no path. The mirror url is only the
            // last resort.
            entity.url != null && isUrl(entity.url) -> ImageItem.UrlItem(entity.url)
            !entity.path.isNullOrBlank() -> ImageItem.FileItem(entity.path)
            entity.mirrorUrl != null && isUrl(entity.mirrorUrl) -> ImageItem.UrlItem(entity.mirrorUrl)
            else -> null
        }

    /**
     * Looks up existing image entities by various strategies:
     * 1. Exact URL match from dto
     * 2. URL-based lookup if imageKey is a URL
     * 3. Images with matching resolved key
     * 4. Images with matching URL (for rows without a path)
     */
    suspend fun findImage(
        imageDao: ImageDao,
        imageKey: String,
        dtoUrl: String?,
    ): ImageEntity? {
        // 1. Exact URL match from dto
        if (!dtoUrl.isNullOrBlank()) {
            imageDao.getImageByUrl(dtoUrl)?.let { return it }
        }
        // 2. URL-based lookup if imageKey is a URL
        if (isUrl(imageKey)) {
            imageDao.getImageByUrl(imageKey)?.let { return it }
        }
        // 3. Scan for matching resolved key
        val images = imageDao.getAll()
        // This scans every row and returns the first match in getAll order.
        return images.firstOrNull { entity ->
            resolveKey(entity) == imageKey || (entity.url == imageKey && entity.path == null)
        }
    }

    /**
     * Indexed lookup for batch operations. Builds an in-memory index
     * on first use, then looks up by resolved key or URL.
     * URL-based lookups query the database before the index is used.
     */
    class ImageIndex(private val imageDao: ImageDao) {
        private var index: HashMap<String, MutableList<ImageEntity>>? = null
        private val keysById = HashMap<Long, List<String>>()

        suspend fun lookup(key: String, dtoUrl: String?): ImageEntity? {
            // URL-based lookups go to database (not indexed)
            if (!dtoUrl.isNullOrBlank()) {
                imageDao.getImageByUrl(dtoUrl)?.let { return it }
            }
            if (isUrl(key)) {
                imageDao.getImageByUrl(key)?.let { return it }
            }
            // indexed lookup
            val idx = loadIndex()
            return idx[key]?.firstOrNull()
        }

        fun put2(entity: ImageEntity) {
            // Before the index is built this does nothing, because loadIndex later reads every row
            // from the database.
            val idx = index ?: return
            // Old keys are dropped first so that a changed url or path leaves no stale bucket
            // entry.
            unindexById(idx, entity.imageId)
            indexEntity(idx, entity)
        }

        fun remove(entity: ImageEntity) {
            index?.let { unindexById(it, entity.imageId) }
        }

        private suspend fun loadIndex(): HashMap<String, MutableList<ImageEntity>> {
            // The index is built once. Later database writes show up only through put2 and remove.
            index?.let { return it }
            val newIndex = HashMap<String, MutableList<ImageEntity>>()
            for (img in imageDao.getAll()) {
                indexEntity(newIndex, img)
            }
            index = newIndex
            return newIndex
        }

        private fun indexEntity(idx: HashMap<String, MutableList<ImageEntity>>, entity: ImageEntity) {
            val keys = keysFor(entity)
            keysById[entity.imageId] = keys
            for (key in keys) {
                val bucket = idx.getOrPut(key) { ArrayList() }
                // insert in imageId order for deterministic first-match
                val idx2 = bucket.indexOfFirst { it.imageId > entity.imageId }
                // Buckets stay sorted by ascending imageId, and equal ids go after existing ones,
                // so lookup always returns the lowest imageId for a key.
                if (idx2 < 0) bucket.add(entity) else bucket.add(idx2, entity)
            }
        }

        private fun unindexById(idx: HashMap<String, MutableList<ImageEntity>>, imageId: Long) {
            val keys = keysById.remove(imageId) ?: return
            for (key in keys) {
                val bucket = idx[key] ?: continue
                bucket.removeAll { it.imageId == imageId }
                // Empty buckets are removed so a missing key reads as null rather than as an empty
                // list.
                if (bucket.isEmpty()) idx.remove(key)
            }
        }

        private fun keysFor(entity: ImageEntity): List<String> {
            val keys = mutableListOf(resolveKey(entity))
            // Path-less rows with a non-blank url already resolve to that url, so the extra key is
            // only added when the url is blank. This mirrors the url match in findImage.
            if (entity.path == null && entity.url != null && entity.url != keys.last()) {
                keys.add(entity.url)
            }
            return keys
        }
    }
}
