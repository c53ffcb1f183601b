/*
 * Builds the SQLite connection URL and maps the current ResultSet row into track and tag DTOs. It
 * then turns those DTOs into the platform's RekordboxTrack and RekordboxTag models. Callers must
 * move the ResultSet onto a row before calling the row readers.
 */
package com.velnoro.p3.database

import com.velnoro.platform.rekordbox.RekordboxTag
import com.velnoro.platform.rekordbox.RekordboxTrack
import java.sql.ResultSet
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

internal object RekordboxRows {
    fun jdbcUrl(path: String, readonly: Boolean): String {
        // The library database is SQLCipher-encrypted; open_mode=1 opens it read-only.
        val builder =
            StringBuilder("jdbc:sqlite:")
                .append(path)
                .append("?cipher=sqlcipher&key=YOUR_SQLCIPHER_KEY&legacy=4")
        if (readonly) {
            builder.append("&open_mode=1")
        }
        return builder.toString()
    }

    /**
     * Columns are read by label. ColorID gives null both for SQL NULL and for 0, because getInt
     * returns 0 for NULL and wasNull is checked straight after it.
     */
    fun toTrackDto(rs: ResultSet): RekordboxTrackDto =
        RekordboxTrackDto(
            id = rs.getString("ID"),
            title = rs.getString("Title"),
            bpm = rs.getInt("BPM"),
            rating = rs.getInt("Rating"),
            length = rs.getString("Length"),
            comment = rs.getString("Commnt"),
            folderPath = rs.getString("FolderPath"),
            imagePathRelative = rs.getString("ImagePath"),
            artistName = rs.getString("ArtistName"),
            albumName = rs.getString("AlbumName"),
            genreName = rs.getString("GenreName"),
            labelName = rs.getString("LabelName"),
            scaleName = rs.getString("ScaleName"),
            created_at = rs.getString("created_at"),
            colorId = rs.getInt("ColorID").takeIf { !rs.wasNull() && it != 0 },
        )

    /**
     * If reading ParentID or Seq throws, for example because the query lacks that column, the
     * result is a null parent or position 0. A NULL Seq also gives 0.
     */
    fun toTagDto(
        rs: ResultSet,
        nameColumn: String,
    ): RekordboxTagDto =
        RekordboxTagDto(
            id = rs.getString("ID"),
            name = rs.getString(nameColumn),
            parentId = runCatching { rs.getString("ParentID") }.getOrNull(),
            position = runCatching { rs.getInt("Seq").takeIf { !rs.wasNull() } ?: 0 }.getOrDefault(0),
        )

    /**
     * Uses the current UTC instant with milliseconds, so the string ends in +00:00.
     */
    fun getCurrentTimestamp(): String =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS xxx").format(ZonedDateTime.now(ZoneOffset.UTC))

    /**
     * For example, the category genre gives mytag-category:genre.
     */
    fun getCategoryTagName(category: String): String = "mytag-category:$category"

    fun toRekordboxTag(
        tag: RekordboxTagDto,
        category: String,
    ): RekordboxTag {
        // A tag named Collection always gets type Collection, whatever category is passed.
        val tagCategory = if (tag.name == "Collection") "Collection" else category
        return RekordboxTag(
            name = tag.name,
            id = tag.id,
            type = tagCategory,
            parentFolderId = tag.parentId?.takeIf { it != "root" },
        )
    }

    /**
     * ArtistName "A, B,,C" gives [A, B, C]. BPM is stored in hundredths, so 12800 gives 128.0. A
     * non-numeric Length gives 0.
     */
    fun toRekordboxTrack(row: RekordboxTrackDto): RekordboxTrack =
        RekordboxTrack(
            id = row.id,
            title = row.title.orEmpty(),
            artists = row.artistName?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList(),
            album = row.albumName,
            bpm = (row.bpm ?: 0).toFloat() / 100,
            key = row.scaleName.orEmpty(),
            genre = row.genreName.orEmpty(),
            duration = row.length?.toIntOrNull() ?: 0,
            label = row.labelName.orEmpty(),
            comments = row.comment.orEmpty(),
            starRating = row.rating ?: 0,
            filePath = row.folderPath,
            imagePathRelative = row.imagePathRelative,
            dateAdded = row.created_at,
            colorId = row.colorId,
        )
}
