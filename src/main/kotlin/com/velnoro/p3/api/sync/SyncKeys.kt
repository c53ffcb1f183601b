/*
 * Builds and parses composite sync keys by escaping each part and joining the parts with '|', and
 * reverses that with a parser that honours the escapes. Every builder rejects blank parts through
 * require, which throws IllegalArgumentException. Each parser checks that the part count is exact
 * and that no part is blank, then returns the unescaped values in one of the nested data classes.
 * Keys built here are often nested inside other keys, such as an instance key inside a track key.
 * The escaping keeps those nested separators apart from the outer ones.
 */
package com.velnoro.p3.api.sync

object SyncKeys {
    fun buildSourceInstanceKey(sourceType: String, stableAccountId: String): String {
        require(sourceType.isNotBlank()) { "sourceType must not be blank" }
        require(stableAccountId.isNotBlank()) { "stableAccountId must not be blank" }
        // A built-in source whose type and account id are both "Tangle" gets the bare key "Tangle"
        // rather than "Tangle|Tangle", and parseSourceInstanceKey maps that bare key back to both
        // fields.
        return if (sourceType == "Tangle" && stableAccountId == "Tangle") {
            "Tangle"
        } else {
            joinKeyParts(sourceType, stableAccountId)
        }
    }

    /**
     * The instance key usually already contains '|', so it is escaped a second time: instance
     * "Disk|acct1" with id "42" gives "Disk\|acct1|42", and parseSourceTrackKey returns
     * "Disk|acct1" intact.
     */
    fun buildSourceTrackKey(instanceSyncKey: String, idAtSource: String): String =
        joinKeyParts(
            requireNotBlank(instanceSyncKey, "instanceSyncKey"),
            requireNotBlank(idAtSource, "idAtSource")
        )

    /**
     * The result is the escaped instance key followed by "|%", for example "Disk\|acct1|%". The
     * part before '%' matches the start of every track key that buildSourceTrackKey makes for that
     * instance.
     */
    fun buildInstancePrefix(instanceSyncKey: String): String =
        "${escapeKeyPart(requireNotBlank(instanceSyncKey, "instanceSyncKey"))}|%"

    fun buildTagKey(tagSource: String, instanceSyncKey: String, tagIdAtSource: String): String =
        joinKeyParts(
            requireNotBlank(tagSource, "tagSource"),
            requireNotBlank(instanceSyncKey, "instanceSyncKey"),
            requireNotBlank(tagIdAtSource, "tagIdAtSource")
        )

    fun buildFolderKey(sourceType: String, instanceSyncKey: String, folderIdAtSource: String): String =
        joinKeyParts(
            requireNotBlank(sourceType, "sourceType"),
            requireNotBlank(instanceSyncKey, "instanceSyncKey"),
            requireNotBlank(folderIdAtSource, "folderIdAtSource")
        )

    fun buildTagMembershipKey(sourceTrackKey: String, tagKey: String): String =
        joinKeyParts(
            requireNotBlank(sourceTrackKey, "sourceTrackKey"),
            requireNotBlank(tagKey, "tagKey")
        )

    /**
     * The position is stored as its decimal string, and parsePlaylistPositionKey reads it back
     * with the same non-negative rule.
     */
    fun buildPlaylistPositionKey(sourceTrackKey: String, tagKey: String, position: Long): String {
        require(position >= 0) { "position must be non-negative" }
        return joinKeyParts(
            requireNotBlank(sourceTrackKey, "sourceTrackKey"),
            requireNotBlank(tagKey, "tagKey"),
            position.toString()
        )
    }

    fun buildAlbumSourceKey(albumSyncId: String, sourceType: String, albumIdAtSource: String): String =
        joinKeyParts(
            requireNotBlank(albumSyncId, "albumSyncId"),
            requireNotBlank(sourceType, "sourceType"),
            requireNotBlank(albumIdAtSource, "albumIdAtSource")
        )

    fun buildTrackAlbumKey(trackSyncId: String, albumSyncId: String): String =
        joinKeyParts(
            requireNotBlank(trackSyncId, "trackSyncId"),
            requireNotBlank(albumSyncId, "albumSyncId")
        )

    fun buildTrackArtistKey(trackSyncId: String, artistName: String): String =
        joinKeyParts(
            requireNotBlank(trackSyncId, "trackSyncId"),
            requireNotBlank(artistName, "artistName")
        )

    fun buildTrackGenreKey(trackSyncId: String, genreName: String): String =
        joinKeyParts(
            requireNotBlank(trackSyncId, "trackSyncId"),
            requireNotBlank(genreName, "genreName")
        )

    fun buildVisibilityOverrideKey(
        entityKind: String,
        sourceType: String,
        instanceSyncKey: String,
        entityIdAtSource: String
    ): String =
        joinKeyParts(
            requireNotBlank(entityKind, "entityKind"),
            requireNotBlank(sourceType, "sourceType"),
            requireNotBlank(instanceSyncKey, "instanceSyncKey"),
            requireNotBlank(entityIdAtSource, "entityIdAtSource")
        )

    fun buildSourceDefaultTagKey(instanceSyncKey: String, tagKey: String): String =
        joinKeyParts(
            requireNotBlank(instanceSyncKey, "instanceSyncKey"),
            requireNotBlank(tagKey, "tagKey")
        )

    // Orders the two identities so the key is the same regardless of argument order.
    fun buildSymmetricPairKey(identityA: String, identityB: String): String {
        requireNotBlank(identityA, "identityA")
        requireNotBlank(identityB, "identityB")
        // The comparison uses String ordering by UTF-16 code units, so ("b", "a") gives "a|b".
        // Equal identities still give a two-part key such as "a|a".
        return if (identityA <= identityB) {
            joinKeyParts(identityA, identityB)
        } else {
            joinKeyParts(identityB, identityA)
        }
    }

    /**
     * All three post-id methods behave the same way: each returns the input unchanged if it is not
     * blank. No trimming or case change takes place.
     */
    fun normalizePostId(postId: String): String = requireNotBlank(postId, "postId")

    fun checkPostId(postId: String): String = requireNotBlank(postId, "postId")

    fun requirePostId(postId: String): String = requireNotBlank(postId, "postId")

    /**
     * The hash is validated before it is lowercased, and the post id keeps its case: ("P1",
     * "AB12") gives "P1|ab12".
     */
    fun buildCaptureExtractionKey(postId: String, contentHashHex: String): String {
        requireHexHash(contentHashHex)
        return joinKeyParts(requireNotBlank(postId, "postId"), contentHashHex.lowercase())
    }

    /**
     * The hash part is lowercased again, so a stored key with an uppercase hash still parses equal
     * to the one the builder would produce.
     */
    fun parseCaptureExtractionKey(key: String): CaptureExtractionParts {
        val parts = splitKeyParts(key, 2)
        requireHexHash(parts[1])
        return CaptureExtractionParts(parts[0], parts[1].lowercase())
    }

    /**
     * buildCaptureKey, parseCaptureKey and decodeCaptureKey only delegate to the extraction-key
     * methods, so all of them share one format.
     */
    fun buildCaptureKey(postId: String, contentHashHex: String): String =
        buildCaptureExtractionKey(postId, contentHashHex)

    fun parseCaptureKey(key: String): CaptureExtractionParts =
        parseCaptureExtractionKey(key)

    fun decodeCaptureKey(key: String): CaptureExtractionParts =
        parseCaptureExtractionKey(key)

    fun parseSourceInstanceKey(key: String): SourceInstanceParts {
        // The bare "Tangle" key has no separator, so it has to be handled before splitKeyParts,
        // which would otherwise fail the two-part count.
        if (key == "Tangle") {
            return SourceInstanceParts("Tangle", "Tangle")
        }

        val parts = splitKeyParts(key, 2)
        return SourceInstanceParts(parts[0], parts[1])
    }

    fun parseSourceTrackKey(key: String): SourceTrackParts {
        val parts = splitKeyParts(key, 2)
        return SourceTrackParts(parts[0], parts[1])
    }

    fun parseTagKey(key: String): TagParts {
        val parts = splitKeyParts(key, 3)
        return TagParts(parts[0], parts[1], parts[2])
    }

    fun parseLibraryFolderKey(key: String): LibraryFolderParts {
        val parts = splitKeyParts(key, 3)
        return LibraryFolderParts(parts[0], parts[1], parts[2])
    }

    fun parseTagMembershipKey(key: String): TagMembershipParts {
        val parts = splitKeyParts(key, 2)
        return TagMembershipParts(parts[0], parts[1])
    }

    fun parsePlaylistPositionKey(key: String): PlaylistPositionParts {
        val parts = splitKeyParts(key, 3)
        // toLongOrNull also returns null for a number outside the Long range, so an overflowing
        // position fails with the non-numeric message.
        val position = parts[2].toLongOrNull()
            ?: throw IllegalArgumentException("playlist position key has non-numeric position")
        require(position >= 0) { "playlist position key has negative position" }
        return PlaylistPositionParts(parts[0], parts[1], position)
    }

    fun parseAlbumSourceKey(key: String): AlbumSourceParts {
        val parts = splitKeyParts(key, 3)
        return AlbumSourceParts(parts[0], parts[1], parts[2])
    }

    fun parseTrackAlbumKey(key: String): TrackAlbumParts {
        val parts = splitKeyParts(key, 2)
        return TrackAlbumParts(parts[0], parts[1])
    }

    fun parseTrackArtistKey(key: String): TrackArtistParts {
        val parts = splitKeyParts(key, 2)
        return TrackArtistParts(parts[0], parts[1])
    }

    fun parseTrackGenreKey(key: String): TrackGenreParts {
        val parts = splitKeyParts(key, 2)
        return TrackGenreParts(parts[0], parts[1])
    }

    fun parseSourceDefaultTagKey(key: String): SourceDefaultTagParts {
        val parts = splitKeyParts(key, 2)
        return SourceDefaultTagParts(parts[0], parts[1])
    }

    fun parseVisibilityOverrideKey(key: String): VisibilityOverrideParts {
        val parts = splitKeyParts(key, 4)
        return VisibilityOverrideParts(parts[0], parts[1], parts[2], parts[3])
    }

    /**
     * The escaped tag key is wrapped in separators on both sides. It therefore lines up only with
     * a whole part that has a '|' before and after it, not with a substring of a longer part.
     */
    fun buildTagSearchPattern(tagKey: String): String =
        "|${escapeKeyPart(requireNotBlank(tagKey, "tagKey"))}|"

    private fun requireHexHash(contentHashHex: String) {
        require(contentHashHex.isNotBlank()) { "contentHashHex must not be blank" }
        // Both letter cases are accepted and the length is not checked. Callers lowercase the
        // value after this check.
        require(contentHashHex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
            "contentHashHex must be hex-only"
        }
    }

    private fun requireNotBlank(value: String, name: String): String {
        require(value.isNotBlank()) { "$name must not be blank" }
        return value
    }

    /**
     * Each part is escaped before joining, so a '|' inside a part never reads as a separator.
     * Callers validate non-blank parts first.
     */
    private fun joinKeyParts(vararg parts: String): String =
        parts.joinToString("|") { escapeForJoin(it) }

    private fun escapeForJoin(value: String): CharSequence = escapeKeyPart(value)

    // Escapes backslashes and the '|' separator with a leading backslash.
    private fun escapeKeyPart(value: String): String {
        // Example: "a|b\c" becomes "a\|b\\c". Only backslash and '|' gain a prefix.
        val escaped = StringBuilder(value.length)
        for (char in value) {
            when (char) {
                '\\' -> escaped.append("\\").append("\\")
                '|' -> escaped.append("\\").append("|")
                else -> escaped.append(char)
            }
        }
        return escaped.toString()
    }

    /**
     * Splits on each unescaped '|'. A backslash makes the next character literal whatever it is,
     * so "\x" reads as "x". For example, "Disk\|acct1|42" with partCount 2 gives ["Disk|acct1",
     * "42"].
     */
    private fun splitKeyParts(key: String, partCount: Int): List<String> {
        require(key.isNotBlank()) { "key must not be blank" }

        val parts = mutableListOf<String>()
        val current = StringBuilder()
        var escape = false

        for (char in key) {
            when {
                escape -> {
                    current.append(char)
                    escape = false
                }
                char == '\\' -> {
                    escape = true
                }
                char == '|' -> {
                    parts.add(current.toString())
                    current.setLength(0)
                }
                else -> current.append(char)
            }
        }

        // A key that ends in a single backslash has nothing left to escape and is rejected.
        require(!escape) { "key ends with a dangling escape" }
        // The text after the last separator becomes the final part, so a key with no '|' yields
        // one part and fails any partCount above one.
        parts.add(current.toString())
        require(parts.size == partCount) { "expected $partCount key parts, found ${parts.size}" }
        // Adjacent separators such as "a||b", or a leading or trailing '|', produce an empty part
        // that is rejected here, just as the builders reject blank input.
        require(parts.none { it.isBlank() }) { "key contains a blank part" }
        return parts
    }

    /**
     * These part classes hold unescaped values, so a nested key field such as instanceSyncKey can
     * be passed straight back to a builder.
     */
    data class SourceInstanceParts(
        val sourceType: String,
        val stableAccountId: String
    )

    data class SourceTrackParts(
        val instanceSyncKey: String,
        val idAtSource: String
    )

    data class TagParts(
        val tagSource: String,
        val instanceSyncKey: String,
        val tagIdAtSource: String
    )

    data class LibraryFolderParts(
        val sourceType: String,
        val instanceSyncKey: String,
        val folderIdAtSource: String
    )

    data class TagMembershipParts(
        val sourceTrackKey: String,
        val tagKey: String
    )

    /**
     * The position has already been checked as a non-negative Long by the parser.
     */
    data class PlaylistPositionParts(
        val sourceTrackKey: String,
        val tagKey: String,
        val position: Long
    )

    data class AlbumSourceParts(
        val albumSyncId: String,
        val sourceType: String,
        val albumIdAtSource: String
    )

    data class TrackAlbumParts(
        val trackSyncId: String,
        val albumSyncId: String
    )

    data class TrackArtistParts(
        val trackSyncId: String,
        val artistName: String
    )

    data class TrackGenreParts(
        val trackSyncId: String,
        val genreName: String
    )

    data class SourceDefaultTagParts(
        val instanceSyncKey: String,
        val tagKey: String
    )

    data class VisibilityOverrideParts(
        val entityKind: String,
        val sourceType: String,
        val instanceSyncKey: String,
        val entityIdAtSource: String
    )

    /**
     * When the parser fills contentHashHex, it is always lowercase hex.
     */
    data class CaptureExtractionParts(
        val postId: String,
        val contentHashHex: String
    )
}
