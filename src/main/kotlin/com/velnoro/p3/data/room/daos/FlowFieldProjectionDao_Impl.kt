/*
 * Exposes a set of read-only SQL projections over a RoomDatabase as Kotlin Flows of plain row
 * objects, one flow per query, for the eleven FlowFieldProjectionDao methods. Every method follows
 * the same path: it builds a SQL string, hands it to Room's createFlow with the names of the
 * tables the query reads, and supplies a block that prepares the statement, steps through rows,
 * maps each column by a fixed position into a row object, and closes the statement in a finally
 * block. createFlow runs the block again and emits a fresh list whenever one of the listed tables
 * is invalidated, so the table list must cover every table the SQL touches. The "Legacy" variants
 * select tags by their type column instead of the visibility column and otherwise produce rows of
 * the same shape. The only shared state is the database handle; no method depends on another being
 * called first.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.coroutines.createFlow
import androidx.room3.RoomDatabase
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Silences Kotlin warnings raised by the repetitive mapping style below, such as the shadowed
 * names; it has no effect at runtime.
 */
@Suppress(
    "NAME_SHADOWING",
    "UNCHECKED_CAST",
    "DEPRECATION",
    "REDUNDANT_PROJECTION",
    "RemoveRedundantQualifierName",
)
/**
 * Holds no cache or mutable state of its own, so each collector of a returned flow gets lists read
 * straight from __db.
 */
public class FlowFieldProjectionDao_Impl(
    private val __db: RoomDatabase,
) : FlowFieldProjectionDao {
  /**
   * Emits every track id in ascending order, wrapped one per row; an empty tracks table yields an
   * empty list, not an absent emission.
   */
  public override fun observeTrackIds(): Flow<List<FlowFieldTrackIdRow>> {
    val _sql: String = "SELECT track_id FROM tracks ORDER BY track_id"
    // The false argument means the block is not run inside a transaction; the "tracks" entry is
    // what makes the flow re-query when that table changes.
    return createFlow(__db, false, arrayOf("tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the prepared statement whether mapping finishes or throws, so a
      // failed read does not leave it open.
      try {
        // Column positions are hard-coded to the SELECT order, so reordering or inserting a column
        // in the SQL requires changing these indexes too.
        val _columnIndexOfTrackId: Int = 0
        val _result: MutableList<FlowFieldTrackIdRow> = mutableListOf()
        // step() advances to the next row and returns false once the rows run out, which ends the
        // loop; with no rows the list stays empty.
        while (_stmt.step()) {
          val _item: FlowFieldTrackIdRow
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          _item = FlowFieldTrackIdRow(_tmpTrackId)
          _result.add(_item)
        }
        // As the last expression of the block, this list is the value createFlow emits to
        // collectors.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits user-visible tags that are not pending deletion, keyed by the triple tag_source,
   * source_id, tag_id_at_source; the membership queries join on that same triple, so their rows
   * can be matched to these lists.
   */
  public override fun observeCurationLists(): Flow<List<FlowFieldListRow>> {
    // trimMargin drops the blank first and last lines and cuts each line up to its '|'; the empty
    // and indented lines that remain are only whitespace to SQLite.
    val _sql: String = """
        |
        |        SELECT tag_source, source_id, tag_id_at_source, has_order
        |        FROM tags
        |        WHERE visibility = 'User'
        |          AND status <> 'PENDING_DELETION'
        |        ORDER BY tag_source, source_id, tag_id_at_source
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("tags")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTagSource: Int = 0
        val _columnIndexOfSourceId: Int = 1
        val _columnIndexOfTagIdAtSource: Int = 2
        // has_order is read from an integer column at position 3 and turned into a Boolean below.
        val _columnIndexOfHasOrder: Int = 3
        val _result: MutableList<FlowFieldListRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: FlowFieldListRow
          val _tmpTagSource: String
          _tmpTagSource = _stmt.getText(_columnIndexOfTagSource)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String
          _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpHasOrder: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHasOrder).toInt()
          // Any nonzero stored value counts as ordered: 1 becomes true and 0 becomes false.
          _tmpHasOrder = _tmp != 0
          _item = FlowFieldListRow(_tmpTagSource,_tmpSourceId,_tmpTagIdAtSource,_tmpHasOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Differs from observeCurationLists in two ways: it ignores visibility and keeps tags whose type
   * is any of four spellings, and it derives has_order from the type instead of reading a column.
   */
  public override fun observeLegacyCurationLists(): Flow<List<FlowFieldListRow>> {
    // The CASE lower-cases the type before comparing, so both 'Playlist' and 'playlist' give
    // has_order 1, while 'Tag' or 'tag' give 0.
    val _sql: String = """
        |
        |        SELECT
        |            tag_source,
        |            source_id,
        |            tag_id_at_source,
        |            CASE WHEN LOWER(type) = 'playlist' THEN 1 ELSE 0 END AS has_order
        |        FROM tags
        |        WHERE type IN ('Tag', 'tag', 'Playlist', 'playlist')
        |          AND status <> 'PENDING_DELETION'
        |        ORDER BY tag_source, source_id, tag_id_at_source
        |        
        """.trimMargin()
    // Only the tags table is read here, so only changes to tags cause a new emission.
    return createFlow(__db, false, arrayOf("tags")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTagSource: Int = 0
        val _columnIndexOfSourceId: Int = 1
        val _columnIndexOfTagIdAtSource: Int = 2
        val _columnIndexOfHasOrder: Int = 3
        val _result: MutableList<FlowFieldListRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: FlowFieldListRow
          val _tmpTagSource: String
          _tmpTagSource = _stmt.getText(_columnIndexOfTagSource)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String
          _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpHasOrder: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHasOrder).toInt()
          _tmpHasOrder = _tmp != 0
          _item = FlowFieldListRow(_tmpTagSource,_tmpSourceId,_tmpTagIdAtSource,_tmpHasOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps each active tag assignment on a source track up to that track's parent_track_id. DISTINCT
   * collapses duplicates, so if parent 7 has source tracks 11 and 12 both tagged with the same
   * list, the flow emits a single row for track 7 and that list.
   */
  public override fun observeCurationMemberships(): Flow<List<FlowFieldMembershipRow>> {
    // The join to tags applies the same visibility and deletion filter as observeCurationLists,
    // and the stt.status list keeps only the three assignment states named there. The ordering
    // groups all rows of one list together, with tracks ascending inside each group.
    val _sql: String = """
        |
        |        SELECT DISTINCT
        |            st.parent_track_id AS track_id,
        |            stt.tag_source,
        |            stt.source_id,
        |            stt.tag_id_at_source
        |        FROM source_track_tags stt
        |        JOIN source_tracks st ON st.id = stt.source_track_id
        |        JOIN tags t
        |          ON t.tag_source = stt.tag_source
        |         AND t.source_id = stt.source_id
        |         AND t.tag_id_at_source = stt.tag_id_at_source
        |        WHERE t.visibility = 'User'
        |          AND t.status <> 'PENDING_DELETION'
        |          AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        |        ORDER BY stt.tag_source, stt.source_id, stt.tag_id_at_source, st.parent_track_id
        |        
        """.trimMargin()
    // All three joined tables are listed, so an edit to a tag, a source track or an assignment
    // re-runs the query.
    return createFlow(__db, false, arrayOf("source_track_tags", "source_tracks",
        "tags")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTrackId: Int = 0
        val _columnIndexOfTagSource: Int = 1
        val _columnIndexOfSourceId: Int = 2
        val _columnIndexOfTagIdAtSource: Int = 3
        val _result: MutableList<FlowFieldMembershipRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: FlowFieldMembershipRow
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpTagSource: String
          _tmpTagSource = _stmt.getText(_columnIndexOfTagSource)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String
          _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
          _item =
              FlowFieldMembershipRow(_tmpTrackId,_tmpTagSource,_tmpSourceId,_tmpTagIdAtSource)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same join, DISTINCT and ordering as observeCurationMemberships, but the tag filter matches the
   * four type spellings used by observeLegacyCurationLists, so the two legacy flows select the
   * same set of tags.
   */
  public override fun observeLegacyCurationMemberships(): Flow<List<FlowFieldMembershipRow>> {
    val _sql: String = """
        |
        |        SELECT DISTINCT
        |            st.parent_track_id AS track_id,
        |            stt.tag_source,
        |            stt.source_id,
        |            stt.tag_id_at_source
        |        FROM source_track_tags stt
        |        JOIN source_tracks st ON st.id = stt.source_track_id
        |        JOIN tags t
        |          ON t.tag_source = stt.tag_source
        |         AND t.source_id = stt.source_id
        |         AND t.tag_id_at_source = stt.tag_id_at_source
        |        WHERE t.type IN ('Tag', 'tag', 'Playlist', 'playlist')
        |          AND t.status <> 'PENDING_DELETION'
        |          AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        |        ORDER BY stt.tag_source, stt.source_id, stt.tag_id_at_source, st.parent_track_id
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("source_track_tags", "source_tracks",
        "tags")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTrackId: Int = 0
        val _columnIndexOfTagSource: Int = 1
        val _columnIndexOfSourceId: Int = 2
        val _columnIndexOfTagIdAtSource: Int = 3
        val _result: MutableList<FlowFieldMembershipRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: FlowFieldMembershipRow
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpTagSource: String
          _tmpTagSource = _stmt.getText(_columnIndexOfTagSource)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String
          _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
          _item =
              FlowFieldMembershipRow(_tmpTrackId,_tmpTagSource,_tmpSourceId,_tmpTagIdAtSource)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits one row per track with its title and cover image fields. The LEFT JOIN keeps tracks that
   * have no cover, or whose cover id matches no image; for those the four image fields arrive as
   * NULL.
   */
  public override fun observeTrackPresentation(): Flow<List<FlowFieldTrackPresentationRow>> {
    val _sql: String = """
        |
        |        SELECT
        |            tr.track_id,
        |            tr.title,
        |            im.image_type,
        |            im.path AS image_path,
        |            im.url AS image_url,
        |            im.mirror_url AS image_mirror_url
        |        FROM tracks tr
        |        LEFT JOIN images im ON im.image_id = tr.track_cover_image_id
        |        ORDER BY tr.track_id
        |        
        """.trimMargin()
    // images is listed alongside tracks so that editing an image row also refreshes the
    // presentation rows that reference it.
    return createFlow(__db, false, arrayOf("tracks", "images")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTrackId: Int = 0
        val _columnIndexOfTitle: Int = 1
        val _columnIndexOfImageType: Int = 2
        val _columnIndexOfImagePath: Int = 3
        val _columnIndexOfImageUrl: Int = 4
        val _columnIndexOfImageMirrorUrl: Int = 5
        val _result: MutableList<FlowFieldTrackPresentationRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: FlowFieldTrackPresentationRow
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpTitle: String
          // title is read as a non-null String with no isNull check, unlike the image columns that
          // follow.
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpImageType: String?
          if (_stmt.isNull(_columnIndexOfImageType)) {
            _tmpImageType = null
          } else {
            _tmpImageType = _stmt.getText(_columnIndexOfImageType)
          }
          val _tmpImagePath: String?
          if (_stmt.isNull(_columnIndexOfImagePath)) {
            _tmpImagePath = null
          } else {
            _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          }
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpImageMirrorUrl: String?
          if (_stmt.isNull(_columnIndexOfImageMirrorUrl)) {
            _tmpImageMirrorUrl = null
          } else {
            _tmpImageMirrorUrl = _stmt.getText(_columnIndexOfImageMirrorUrl)
          }
          _item =
              FlowFieldTrackPresentationRow(_tmpTrackId,_tmpTitle,_tmpImageType,_tmpImagePath,_tmpImageUrl,_tmpImageMirrorUrl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every source track that has either its own cover image or an album cover, tagged with
   * merge_primary to rank it within its parent track. Subquery g computes, per parent_track_id,
   * the smallest id and the count of "root" source tracks, whose source_type is outside the six
   * companion types, plus the smallest Rekordbox-file-family id and the smallest ITunesFile id.
   */
  public override fun observeTrackCoverCandidates(): Flow<List<FlowFieldCoverCandidateRow>> {
    // merge_primary is 0 whenever the parent has fewer than two roots. Example: parent 5 with ids
    // 10 ('Rekordbox'), 12 (another root type), 13 ('RekordboxFile') and 14 ('ITunesFile') gives
    // root_count 2 and primary 10, so row 10 gets 1, row 13 gets 2 because the primary is
    // Rekordbox, and rows 12 and 14 get 0.
    val _sql: String = """
        |
        |        SELECT
        |            st.parent_track_id AS track_id,
        |            CASE
        |                WHEN g.root_count < 2 THEN 0
        |                WHEN st.id = g.primary_root_id THEN 1
        |                WHEN pr.source_type = 'Rekordbox' AND st.id = g.rekordbox_companion_id THEN 2
        |                WHEN pr.source_type = 'ITunes' AND st.id = g.itunes_companion_id THEN 2
        |                ELSE 0
        |            END AS merge_primary,
        |            ci.image_type AS cover_image_type,
        |            ci.path AS cover_image_path,
        |            ci.url AS cover_image_url,
        |            ci.mirror_url AS cover_image_mirror_url,
        |            a.album_id AS album_id,
        |            ai.image_type AS album_image_type,
        |            ai.path AS album_image_path,
        |            ai.url AS album_image_url,
        |            ai.mirror_url AS album_image_mirror_url
        |        FROM source_tracks st
        |        JOIN (
        |            SELECT
        |                parent_track_id,
        |                MIN(CASE WHEN source_type NOT IN ('RekordboxFile', 'RekordboxSoundcloud', 'RekordboxTidal', 'RekordboxBeatport', 'RekordboxBeatsource', 'ITunesFile') THEN id END) AS primary_root_id,
        |                COUNT(CASE WHEN source_type NOT IN ('RekordboxFile', 'RekordboxSoundcloud', 'RekordboxTidal', 'RekordboxBeatport', 'RekordboxBeatsource', 'ITunesFile') THEN 1 END) AS root_count,
        |                MIN(CASE WHEN source_type IN ('RekordboxFile', 'RekordboxSoundcloud', 'RekordboxTidal', 'RekordboxBeatport', 'RekordboxBeatsource') THEN id END) AS rekordbox_companion_id,
        |                MIN(CASE WHEN source_type = 'ITunesFile' THEN id END) AS itunes_companion_id
        |            FROM source_tracks
        |            GROUP BY parent_track_id
        |        ) g ON g.parent_track_id = st.parent_track_id
        |        LEFT JOIN source_tracks pr ON pr.id = g.primary_root_id
        |        LEFT JOIN images ci ON ci.image_id = st.track_cover_image_id
        |        LEFT JOIN albums a ON a.album_id = st.album_id
        |        LEFT JOIN images ai ON ai.image_id = a.album_cover_image_id
        |        WHERE ci.image_id IS NOT NULL OR ai.image_id IS NOT NULL
        |        ORDER BY st.parent_track_id, st.id
        |        
        """.trimMargin()
    // images and albums are listed together with source_tracks because the cover columns come from
    // them through the LEFT JOINs.
    return createFlow(__db, false, arrayOf("source_tracks", "images", "albums")) {
        _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTrackId: Int = 0
        // Position 1 holds merge_primary, which the SQL limits to 0, 1 or 2; it is read as a Long
        // and narrowed to Int.
        val _columnIndexOfMergePrimary: Int = 1
        val _columnIndexOfCoverImageType: Int = 2
        val _columnIndexOfCoverImagePath: Int = 3
        val _columnIndexOfCoverImageUrl: Int = 4
        val _columnIndexOfCoverImageMirrorUrl: Int = 5
        val _columnIndexOfAlbumId: Int = 6
        val _columnIndexOfAlbumImageType: Int = 7
        val _columnIndexOfAlbumImagePath: Int = 8
        val _columnIndexOfAlbumImageUrl: Int = 9
        val _columnIndexOfAlbumImageMirrorUrl: Int = 10
        val _result: MutableList<FlowFieldCoverCandidateRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: FlowFieldCoverCandidateRow
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpMergePrimary: Int
          _tmpMergePrimary = _stmt.getLong(_columnIndexOfMergePrimary).toInt()
          val _tmpCoverImageType: String?
          if (_stmt.isNull(_columnIndexOfCoverImageType)) {
            _tmpCoverImageType = null
          } else {
            _tmpCoverImageType = _stmt.getText(_columnIndexOfCoverImageType)
          }
          val _tmpCoverImagePath: String?
          if (_stmt.isNull(_columnIndexOfCoverImagePath)) {
            _tmpCoverImagePath = null
          } else {
            _tmpCoverImagePath = _stmt.getText(_columnIndexOfCoverImagePath)
          }
          val _tmpCoverImageUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverImageUrl)) {
            _tmpCoverImageUrl = null
          } else {
            _tmpCoverImageUrl = _stmt.getText(_columnIndexOfCoverImageUrl)
          }
          val _tmpCoverImageMirrorUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverImageMirrorUrl)) {
            _tmpCoverImageMirrorUrl = null
          } else {
            _tmpCoverImageMirrorUrl = _stmt.getText(_columnIndexOfCoverImageMirrorUrl)
          }
          // album_id can be NULL because albums is LEFT JOINed, which happens when a source track
          // has no album or its album id matches no row.
          val _tmpAlbumId: Long?
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null
          } else {
            _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
          }
          val _tmpAlbumImageType: String?
          if (_stmt.isNull(_columnIndexOfAlbumImageType)) {
            _tmpAlbumImageType = null
          } else {
            _tmpAlbumImageType = _stmt.getText(_columnIndexOfAlbumImageType)
          }
          val _tmpAlbumImagePath: String?
          if (_stmt.isNull(_columnIndexOfAlbumImagePath)) {
            _tmpAlbumImagePath = null
          } else {
            _tmpAlbumImagePath = _stmt.getText(_columnIndexOfAlbumImagePath)
          }
          val _tmpAlbumImageUrl: String?
          if (_stmt.isNull(_columnIndexOfAlbumImageUrl)) {
            _tmpAlbumImageUrl = null
          } else {
            _tmpAlbumImageUrl = _stmt.getText(_columnIndexOfAlbumImageUrl)
          }
          val _tmpAlbumImageMirrorUrl: String?
          if (_stmt.isNull(_columnIndexOfAlbumImageMirrorUrl)) {
            _tmpAlbumImageMirrorUrl = null
          } else {
            _tmpAlbumImageMirrorUrl = _stmt.getText(_columnIndexOfAlbumImageMirrorUrl)
          }
          // A row may carry only cover fields, only album fields or both, since the WHERE clause
          // requires just one of the two image ids to be present.
          _item =
              FlowFieldCoverCandidateRow(_tmpTrackId,_tmpMergePrimary,_tmpCoverImageType,_tmpCoverImagePath,_tmpCoverImageUrl,_tmpCoverImageMirrorUrl,_tmpAlbumId,_tmpAlbumImageType,_tmpAlbumImagePath,_tmpAlbumImageUrl,_tmpAlbumImageMirrorUrl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds rows of the same shape as observeTrackCoverCandidates from the track_albums link table,
   * supplying only album covers. merge_primary is always 0 and the four cover fields are typed
   * NULLs, so they always map to null below.
   */
  public override fun observeLegacyTrackCoverCandidates(): Flow<List<FlowFieldCoverCandidateRow>> {
    // The inner joins drop tracks whose album is missing or has no matching cover image, so every
    // emitted row has non-null album fields. A track linked to two albums yields two rows, ordered
    // by album_id.
    val _sql: String = """
        |
        |        SELECT
        |            ta.track_id,
        |            0 AS merge_primary,
        |            CAST(NULL AS TEXT) AS cover_image_type,
        |            CAST(NULL AS TEXT) AS cover_image_path,
        |            CAST(NULL AS TEXT) AS cover_image_url,
        |            CAST(NULL AS TEXT) AS cover_image_mirror_url,
        |            a.album_id AS album_id,
        |            ai.image_type AS album_image_type,
        |            ai.path AS album_image_path,
        |            ai.url AS album_image_url,
        |            ai.mirror_url AS album_image_mirror_url
        |        FROM track_albums ta
        |        JOIN albums a ON a.album_id = ta.album_id
        |        JOIN images ai ON ai.image_id = a.album_cover_image_id
        |        ORDER BY ta.track_id, a.album_id
        |        
        """.trimMargin()
    // Unlike the non-legacy query, this reads track_albums rather than source_tracks, so only
    // those three tables drive re-emission.
    return createFlow(__db, false, arrayOf("track_albums", "albums", "images")) {
        _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTrackId: Int = 0
        val _columnIndexOfMergePrimary: Int = 1
        val _columnIndexOfCoverImageType: Int = 2
        val _columnIndexOfCoverImagePath: Int = 3
        val _columnIndexOfCoverImageUrl: Int = 4
        val _columnIndexOfCoverImageMirrorUrl: Int = 5
        val _columnIndexOfAlbumId: Int = 6
        val _columnIndexOfAlbumImageType: Int = 7
        val _columnIndexOfAlbumImagePath: Int = 8
        val _columnIndexOfAlbumImageUrl: Int = 9
        val _columnIndexOfAlbumImageMirrorUrl: Int = 10
        val _result: MutableList<FlowFieldCoverCandidateRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: FlowFieldCoverCandidateRow
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpMergePrimary: Int
          _tmpMergePrimary = _stmt.getLong(_columnIndexOfMergePrimary).toInt()
          val _tmpCoverImageType: String?
          if (_stmt.isNull(_columnIndexOfCoverImageType)) {
            _tmpCoverImageType = null
          } else {
            _tmpCoverImageType = _stmt.getText(_columnIndexOfCoverImageType)
          }
          val _tmpCoverImagePath: String?
          if (_stmt.isNull(_columnIndexOfCoverImagePath)) {
            _tmpCoverImagePath = null
          } else {
            _tmpCoverImagePath = _stmt.getText(_columnIndexOfCoverImagePath)
          }
          val _tmpCoverImageUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverImageUrl)) {
            _tmpCoverImageUrl = null
          } else {
            _tmpCoverImageUrl = _stmt.getText(_columnIndexOfCoverImageUrl)
          }
          val _tmpCoverImageMirrorUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverImageMirrorUrl)) {
            _tmpCoverImageMirrorUrl = null
          } else {
            _tmpCoverImageMirrorUrl = _stmt.getText(_columnIndexOfCoverImageMirrorUrl)
          }
          val _tmpAlbumId: Long?
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null
          } else {
            _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
          }
          val _tmpAlbumImageType: String?
          if (_stmt.isNull(_columnIndexOfAlbumImageType)) {
            _tmpAlbumImageType = null
          } else {
            _tmpAlbumImageType = _stmt.getText(_columnIndexOfAlbumImageType)
          }
          val _tmpAlbumImagePath: String?
          if (_stmt.isNull(_columnIndexOfAlbumImagePath)) {
            _tmpAlbumImagePath = null
          } else {
            _tmpAlbumImagePath = _stmt.getText(_columnIndexOfAlbumImagePath)
          }
          val _tmpAlbumImageUrl: String?
          if (_stmt.isNull(_columnIndexOfAlbumImageUrl)) {
            _tmpAlbumImageUrl = null
          } else {
            _tmpAlbumImageUrl = _stmt.getText(_columnIndexOfAlbumImageUrl)
          }
          val _tmpAlbumImageMirrorUrl: String?
          if (_stmt.isNull(_columnIndexOfAlbumImageMirrorUrl)) {
            _tmpAlbumImageMirrorUrl = null
          } else {
            _tmpAlbumImageMirrorUrl = _stmt.getText(_columnIndexOfAlbumImageMirrorUrl)
          }
          _item =
              FlowFieldCoverCandidateRow(_tmpTrackId,_tmpMergePrimary,_tmpCoverImageType,_tmpCoverImagePath,_tmpCoverImageUrl,_tmpCoverImageMirrorUrl,_tmpAlbumId,_tmpAlbumImageType,_tmpAlbumImagePath,_tmpAlbumImageUrl,_tmpAlbumImageMirrorUrl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits one row per track and artist pair, sorted by track and then by name, so all artists of a
   * track are adjacent and in a stable order.
   */
  public override fun observeArtists(): Flow<List<FlowFieldArtistRow>> {
    val _sql: String = "SELECT track_id, artist_name FROM track_artists ORDER BY track_id, artist_name"
    return createFlow(__db, false, arrayOf("track_artists")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTrackId: Int = 0
        val _columnIndexOfArtistName: Int = 1
        val _result: MutableList<FlowFieldArtistRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: FlowFieldArtistRow
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpArtistName: String
          _tmpArtistName = _stmt.getText(_columnIndexOfArtistName)
          _item = FlowFieldArtistRow(_tmpTrackId,_tmpArtistName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same filter and ordering as observeCurationLists, so each list key emitted there has
   * a row with its name here, in the same position.
   */
  public override fun observeListPresentation(): Flow<List<FlowFieldListPresentationRow>> {
    val _sql: String = """
        |
        |        SELECT tag_source, source_id, tag_id_at_source, name
        |        FROM tags
        |        WHERE visibility = 'User'
        |          AND status <> 'PENDING_DELETION'
        |        ORDER BY tag_source, source_id, tag_id_at_source
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("tags")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTagSource: Int = 0
        val _columnIndexOfSourceId: Int = 1
        val _columnIndexOfTagIdAtSource: Int = 2
        val _columnIndexOfName: Int = 3
        val _result: MutableList<FlowFieldListPresentationRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: FlowFieldListPresentationRow
          val _tmpTagSource: String
          _tmpTagSource = _stmt.getText(_columnIndexOfTagSource)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String
          _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpName: String
          // name is read as non-null, like the key columns before it.
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item =
              FlowFieldListPresentationRow(_tmpTagSource,_tmpSourceId,_tmpTagIdAtSource,_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same type-based filter and ordering as observeLegacyCurationLists, giving names for
   * exactly the tags that flow emits.
   */
  public override fun observeLegacyListPresentation(): Flow<List<FlowFieldListPresentationRow>> {
    val _sql: String = """
        |
        |        SELECT tag_source, source_id, tag_id_at_source, name
        |        FROM tags
        |        WHERE type IN ('Tag', 'tag', 'Playlist', 'playlist')
        |          AND status <> 'PENDING_DELETION'
        |        ORDER BY tag_source, source_id, tag_id_at_source
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("tags")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTagSource: Int = 0
        val _columnIndexOfSourceId: Int = 1
        val _columnIndexOfTagIdAtSource: Int = 2
        val _columnIndexOfName: Int = 3
        val _result: MutableList<FlowFieldListPresentationRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: FlowFieldListPresentationRow
          val _tmpTagSource: String
          _tmpTagSource = _stmt.getText(_columnIndexOfTagSource)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String
          _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item =
              FlowFieldListPresentationRow(_tmpTagSource,_tmpSourceId,_tmpTagIdAtSource,_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both lists are empty because every column above is read directly with getLong or getText, so
   * no converter classes need to be supplied to this implementation.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<out Any>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<out Any>> = emptyList()
  }
}
