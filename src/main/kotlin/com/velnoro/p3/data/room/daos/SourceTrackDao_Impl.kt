/*
 * Reads and writes the source_tracks table, where each row ties a parent track to one item at an
 * external source keyed by source_type, source_id and id_at_source, plus that source's tags such
 * as title, bpm, key and cover. Each method builds its SQL, expanding list arguments into one
 * placeholder per element. It runs the SQL through performSuspending on a connection, binds values
 * in placeholder order and maps rows through one shared Converters instance. Whole rows are
 * written by the insert and update adapters, while targeted statements change single columns or
 * filtered sets. observeByParentTrackId queries again whenever source_tracks changes.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndex
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performInTransactionSuspending
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.Converters
import com.velnoro.p3.data.room.entities.LocalObservationSubjectRow
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.platform.spotify.api.AuthApiUtils
import kotlin.reflect.KClass
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.LocalDate

/**
 * Implements SourceTrackDao against the RoomDatabase passed in. It holds no mutable state of its
 * own: every method does its work through the database handle, so each result depends only on the
 * table contents at call time.
 */
@Suppress(names = ["DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "LocalVariableName", "UNUSED_VARIABLE", "RedundantVisibilityModifier"])
public class SourceTrackDao_Impl(
  __db: RoomDatabase,
) : SourceTrackDao {
  /**
   * Database handle that every query and write goes through. The init block sets it once from the
   * constructor parameter of the same name, and it is never reassigned since it is a val.
   */
  internal val __db: RoomDatabase

  /**
   * One Converters instance shared by both adapters and every query, turning SourceTypeEntity and
   * MetadataEntityType into text, Instant into Long and text into LocalDate. The text it writes
   * for source types must equal the literals used in the raw SQL below, such as 'Bandcamp',
   * 'Tangle' or 'Spotify', or those filters match nothing.
   */
  internal val __converters: Converters = Converters()

  /**
   * Writes whole SourceTrackEntity rows for insert and insertAll. bind fills the 21 placeholders
   * of createQuery in column order, so adding or moving a column means changing the column list,
   * the VALUES list and the bind indexes together.
   */
  private val __insertAdapterOfSourceTrackEntity: EntityInsertAdapter<SourceTrackEntity> = object : EntityInsertAdapter<SourceTrackEntity>() {
    // nullif(?, 0) turns an id of 0 into NULL, so an entity built with id 0 gets a fresh rowid
    // from SQLite, while any other id is stored as given. OR IGNORE skips a row that breaks a
    // constraint such as the primary key instead of raising an error: inserting id 5 twice leaves
    // the first row untouched.
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `source_tracks` (`id`,`parent_track_id`,`source_type`,`source_id`,`id_at_source`,`local_observation_subject_id`,`album_id`,`track_cover_image_id`,`title`,`artists_json`,`album_name`,`duration_seconds`,`bpm`,`key_note`,`release_date`,`label`,`star_rating`,`comments`,`color_id`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SourceTrackEntity) {
      // Index 1 is the id, where 0 means auto-assign because of the nullif in the SQL. The first
      // five fields are bound without a null check because their entity types are non-nullable
      // Long and String.
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.parentTrackId)
      // The source type is stored as the converter's text form, and every read and every raw SQL
      // literal depends on that same text.
      statement.bindText(3, __converters.fromSourceEnumToString(entity.sourceType))
      statement.bindLong(4, entity.sourceId)
      statement.bindText(5, entity.idAtSource)
      // Each nullable field follows one rule: a Kotlin null binds SQL NULL and anything else binds
      // its value, so a NULL written here means the field was null on the entity.
      if (entity.localObservationSubjectId == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, entity.localObservationSubjectId)
      }
      if (entity.albumId == null) {
        statement.bindNull(7)
      } else {
        statement.bindLong(7, entity.albumId)
      }
      if (entity.trackCoverImageId == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, entity.trackCoverImageId)
      }
      if (entity.title == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, entity.title)
      }
      if (entity.artistsJson == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, entity.artistsJson)
      }
      if (entity.albumName == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, entity.albumName)
      }
      // durationSeconds, starRating and colorId are Ints widened to Long for binding, and the
      // reads narrow them back with toInt.
      if (entity.durationSeconds == null) {
        statement.bindNull(12)
      } else {
        statement.bindLong(12, entity.durationSeconds.toLong())
      }
      // bpm is a Float bound as a double, so a value like 128.5 round-trips exactly, and reads
      // turn the stored double back into a Float.
      if (entity.bpm == null) {
        statement.bindNull(13)
      } else {
        statement.bindDouble(13, entity.bpm.toDouble())
      }
      if (entity.keyNote == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, entity.keyNote)
      }
      // releaseDate is stored as the text from LocalDate.toString, the ISO year-month-day form.
      // Reads parse it back through fromStringToLocalDate.
      if (entity.releaseDate == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, entity.releaseDate.toString())
      }
      if (entity.label == null) {
        statement.bindNull(16)
      } else {
        statement.bindText(16, entity.label)
      }
      if (entity.starRating == null) {
        statement.bindNull(17)
      } else {
        statement.bindLong(17, entity.starRating.toLong())
      }
      if (entity.comments == null) {
        statement.bindNull(18)
      } else {
        statement.bindText(18, entity.comments)
      }
      if (entity.colorId == null) {
        statement.bindNull(19)
      } else {
        statement.bindLong(19, entity.colorId.toLong())
      }
      // Timestamps go through instantToLong. Its result is typed Long?, so NULL is bound when it
      // yields null, although the read side requires both timestamp columns and forces a non-null
      // Instant.
      val _tmp_84294: Long? = __converters.instantToLong(entity.createdAt)
      if (_tmp_84294 == null) { statement.bindNull(20) } else { statement.bindLong(20, _tmp_84294) }
      val _tmp_74886: Long? = __converters.instantToLong(entity.updatedAt)
      if (_tmp_74886 == null) { statement.bindNull(21) } else { statement.bindLong(21, _tmp_74886) }
    }
  }

  /**
   * Used by update. It rewrites every column of the row whose id matches the entity's id, so all
   * fields, including ones the caller did not mean to change, take the entity's current values.
   */
  private val __updateAdapterOfSourceTrackEntity: EntityDeleteOrUpdateAdapter<SourceTrackEntity> = object : EntityDeleteOrUpdateAdapter<SourceTrackEntity>() {
    // OR ABORT means a constraint failure, such as a duplicate unique key, stops this statement,
    // undoes its change and raises an error rather than being skipped. An id with no row simply
    // matches nothing.
    protected override fun createQuery(): String = "UPDATE OR ABORT `source_tracks` SET `id` = ?,`parent_track_id` = ?,`source_type` = ?,`source_id` = ?,`id_at_source` = ?,`local_observation_subject_id` = ?,`album_id` = ?,`track_cover_image_id` = ?,`title` = ?,`artists_json` = ?,`album_name` = ?,`duration_seconds` = ?,`bpm` = ?,`key_note` = ?,`release_date` = ?,`label` = ?,`star_rating` = ?,`comments` = ?,`color_id` = ?,`created_at` = ?,`updated_at` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: SourceTrackEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.parentTrackId)
      statement.bindText(3, __converters.fromSourceEnumToString(entity.sourceType))
      statement.bindLong(4, entity.sourceId)
      statement.bindText(5, entity.idAtSource)
      if (entity.localObservationSubjectId == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, entity.localObservationSubjectId)
      }
      if (entity.albumId == null) {
        statement.bindNull(7)
      } else {
        statement.bindLong(7, entity.albumId)
      }
      if (entity.trackCoverImageId == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, entity.trackCoverImageId)
      }
      if (entity.title == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, entity.title)
      }
      if (entity.artistsJson == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, entity.artistsJson)
      }
      if (entity.albumName == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, entity.albumName)
      }
      if (entity.durationSeconds == null) {
        statement.bindNull(12)
      } else {
        statement.bindLong(12, entity.durationSeconds.toLong())
      }
      if (entity.bpm == null) {
        statement.bindNull(13)
      } else {
        statement.bindDouble(13, entity.bpm.toDouble())
      }
      if (entity.keyNote == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, entity.keyNote)
      }
      if (entity.releaseDate == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, entity.releaseDate.toString())
      }
      if (entity.label == null) {
        statement.bindNull(16)
      } else {
        statement.bindText(16, entity.label)
      }
      if (entity.starRating == null) {
        statement.bindNull(17)
      } else {
        statement.bindLong(17, entity.starRating.toLong())
      }
      if (entity.comments == null) {
        statement.bindNull(18)
      } else {
        statement.bindText(18, entity.comments)
      }
      if (entity.colorId == null) {
        statement.bindNull(19)
      } else {
        statement.bindLong(19, entity.colorId.toLong())
      }
      val _tmp_84294: Long? = __converters.instantToLong(entity.createdAt)
      if (_tmp_84294 == null) { statement.bindNull(20) } else { statement.bindLong(20, _tmp_84294) }
      val _tmp_74886: Long? = __converters.instantToLong(entity.updatedAt)
      if (_tmp_74886 == null) { statement.bindNull(21) } else { statement.bindLong(21, _tmp_74886) }
      // Placeholder 22 is the WHERE id. Binding the same entity.id as placeholder 1 means SET id =
      // ? leaves the primary key as it was.
      statement.bindLong(22, entity.id)
    }
  }

  /**
   * Copies the constructor argument into the field; the parameter shares the field's name, hence
   * the explicit this.
   */
  init {
    this.__db = __db
  }

  /**
   * Inserts one entity with the read-only flag false and the transaction flag true, and returns
   * the id the adapter reports. With OR IGNORE a skipped row produces no new row, so callers
   * should not take the result as proof that a fresh row exists.
   */
  public override suspend fun insert(entity: SourceTrackEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfSourceTrackEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * Inserts all entities in one transaction, so an exception part way through rolls back the
   * earlier ones. The ids come back as a list from insertAndReturnIdsList, and OR IGNORE is
   * applied row by row as in insert.
   */
  public override suspend fun insertAll(entities: List<SourceTrackEntity>): List<Long> = performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> = __insertAdapterOfSourceTrackEntity.insertAndReturnIdsList(_connection, entities)
    _result
  }

  /**
   * Runs the update adapter for one entity inside a write transaction. Nothing is returned, so
   * updating an id with no row finishes normally and changes nothing.
   */
  public override suspend fun update(entity: SourceTrackEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfSourceTrackEntity.handle(_connection, entity)
  }

  /**
   * Looks up one row by primary key with the read-only flag set and no transaction. The SQL and id
   * are handed to selectById along with this DAO, and the nullable result allows for an id with no
   * row.
   */
  public override suspend fun getById(id: Long): SourceTrackEntity? {
    // SELECT * makes the column set follow the table. Row mapping in this class finds columns by
    // name, so their order in the table does not matter.
    val _sql: String = "SELECT * FROM source_tracks WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      selectById(_connection, _sql, id, this)
    }
  }

  /**
   * Builds SELECT ... WHERE id IN (...) with one placeholder per id, then passes the SQL and list
   * to SourceTrackDaoGetByIds, whose result is invoked with the connection. The SQL is rebuilt on
   * every call because its shape depends on ids.size.
   */
  public override suspend fun getByIds(ids: List<Long>): List<SourceTrackEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM source_tracks WHERE id IN (")
    val _inputSizeIds41: Int = ids.size
    // appendPlaceholders writes ids.size comma-separated question marks, so three ids end the
    // statement in IN (?,?,?). An empty list yields IN (), which SQLite accepts and treats as
    // matching no row.
    appendPlaceholders(_stringBuilder, _inputSizeIds41)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      SourceTrackDaoGetByIds(_sql, ids, this)(_connection)
    }
  }

  /**
   * Returns only the id and local_observation_subject_id of each requested source track that
   * exists. Ids with no row are absent from the result, and a repeated input id does not repeat a
   * row, because IN matches each row once.
   */
  public override suspend fun getLocalObservationSubjectRows(sourceTrackIds: List<Long>): List<LocalObservationSubjectRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT id, local_observation_subject_id FROM source_tracks WHERE id IN (")
    val _inputSizeSourceTrackIds72: Int = sourceTrackIds.size
    appendPlaceholders(_stringBuilder, _inputSizeSourceTrackIds72)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholders are numbered from 1 and bound in list order, matching the order
        // appendPlaceholders wrote them.
        for (_item in sourceTrackIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // The id column must be in the result or getColumnIndexOrThrow fails, while the subject
        // column is looked up leniently and yields -1 when absent.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLocalObservationSubjectId: Int = getColumnIndex(_stmt, "local_observation_subject_id")
        val _result: MutableList<LocalObservationSubjectRow> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          // A missing column (-1) and an SQL NULL both give null; only a present, non-null value
          // is read as text.
          val _tmpLocalObservationSubjectId: String? = if (_columnIndexOfLocalObservationSubjectId == -1) null else if (_stmt.isNull(_columnIndexOfLocalObservationSubjectId)) null else _stmt.getText(_columnIndexOfLocalObservationSubjectId)
          val _item: LocalObservationSubjectRow = LocalObservationSubjectRow(id = _tmpId, localObservationSubjectId = _tmpLocalObservationSubjectId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the subject id only where none exists yet, so the first writer wins. For row 7 with a
   * NULL subject, a call with a changes 1 row, and a later call with b changes 0 rows and leaves a
   * in place. An id with no row also gives 0.
   */
  public override suspend fun setLocalObservationSubjectIdIfAbsent(sourceTrackId: Long, localObservationSubjectId: String): Int {
    val _sql: String = """
        UPDATE source_tracks
        SET local_observation_subject_id = ?
        WHERE id = ? AND local_observation_subject_id IS NULL
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, localObservationSubjectId)
        _argIndex++
        _stmt.bindLong(_argIndex, sourceTrackId)
        _argIndex++
        _stmt.step()
        // After step runs the UPDATE, getTotalChangedRows reads how many rows changed on this
        // connection. That count is the method's result: 1 when the subject id was set, 0
        // otherwise.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the interface's own default body through the super call inside
   * performInTransactionSuspending. Every DAO call that body makes therefore shares one
   * transaction, and they commit or roll back together.
   */
  public override suspend fun getOrCreateLocalObservationSubjectIds(sourceTrackIds: List<Long>): Map<Long, String> = performInTransactionSuspending(__db) {
    super@SourceTrackDao_Impl.getOrCreateLocalObservationSubjectIds(sourceTrackIds)
  }

  /**
   * Fetches every source copy under one parent track on a read-only connection. The SQL is handed
   * to SourceTrackDaoGetByParentTrackId, whose result is called with the connection.
   */
  public override suspend fun getByParentTrackId(parentTrackId: Long): List<SourceTrackEntity> {
    val _sql: String = "SELECT * FROM source_tracks WHERE parent_track_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      SourceTrackDaoGetByParentTrackId(_sql, parentTrackId, this)(_connection)
    }
  }

  /**
   * Returns a Flow of the parent's source copies. Each emission is a fresh list read with the
   * statement in the block below.
   */
  public override fun observeByParentTrackId(parentTrackId: Long): Flow<List<SourceTrackEntity>> {
    val _sql: String = "SELECT * FROM source_tracks WHERE parent_track_id = ?"
    // createFlow, with the transaction flag false, watches the source_tracks table named in the
    // array. Whenever that table is written through this database the block runs again and emits a
    // new list, while writes to other tables do not trigger it.
    return createFlow(__db, false, arrayOf("source_tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, parentTrackId)
        _argIndex++
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfParentTrackId: Int = getColumnIndexOrThrow(_stmt, "parent_track_id")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfIdAtSource: Int = getColumnIndexOrThrow(_stmt, "id_at_source")
        // Nullable columns use getColumnIndex, which gives -1 when the column is absent, and the
        // row mapping below turns -1 into null instead of reading a wrong position.
        val _columnIndexOfLocalObservationSubjectId: Int = getColumnIndex(_stmt, "local_observation_subject_id")
        val _columnIndexOfAlbumId: Int = getColumnIndex(_stmt, "album_id")
        val _columnIndexOfTrackCoverImageId: Int = getColumnIndex(_stmt, "track_cover_image_id")
        val _columnIndexOfTitle: Int = getColumnIndex(_stmt, "title")
        val _columnIndexOfArtistsJson: Int = getColumnIndex(_stmt, "artists_json")
        val _columnIndexOfAlbumName: Int = getColumnIndex(_stmt, "album_name")
        val _columnIndexOfDurationSeconds: Int = getColumnIndex(_stmt, "duration_seconds")
        val _columnIndexOfBpm: Int = getColumnIndex(_stmt, "bpm")
        val _columnIndexOfKeyNote: Int = getColumnIndex(_stmt, "key_note")
        val _columnIndexOfReleaseDate: Int = getColumnIndex(_stmt, "release_date")
        val _columnIndexOfLabel: Int = getColumnIndex(_stmt, "label")
        val _columnIndexOfStarRating: Int = getColumnIndex(_stmt, "star_rating")
        val _columnIndexOfComments: Int = getColumnIndex(_stmt, "comments")
        val _columnIndexOfColorId: Int = getColumnIndex(_stmt, "color_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<SourceTrackEntity> = mutableListOf()
        // Each step advances one row, and the loop ends when step returns false, so an empty
        // result gives an empty list, never null.
        while (_stmt.step()) {
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpParentTrackId: Long = _stmt.getLong(_columnIndexOfParentTrackId)
          val _tmpSourceType: SourceTypeEntity = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfSourceType))
          val _tmpSourceId: Long = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpIdAtSource: String = _stmt.getText(_columnIndexOfIdAtSource)
          val _tmpLocalObservationSubjectId: String? = if (_columnIndexOfLocalObservationSubjectId == -1) null else if (_stmt.isNull(_columnIndexOfLocalObservationSubjectId)) null else _stmt.getText(_columnIndexOfLocalObservationSubjectId)
          val _tmpAlbumId: Long? = if (_columnIndexOfAlbumId == -1) null else if (_stmt.isNull(_columnIndexOfAlbumId)) null else _stmt.getLong(_columnIndexOfAlbumId)
          val _tmpTrackCoverImageId: Long? = if (_columnIndexOfTrackCoverImageId == -1) null else if (_stmt.isNull(_columnIndexOfTrackCoverImageId)) null else _stmt.getLong(_columnIndexOfTrackCoverImageId)
          val _tmpTitle: String? = if (_columnIndexOfTitle == -1) null else if (_stmt.isNull(_columnIndexOfTitle)) null else _stmt.getText(_columnIndexOfTitle)
          val _tmpArtistsJson: String? = if (_columnIndexOfArtistsJson == -1) null else if (_stmt.isNull(_columnIndexOfArtistsJson)) null else _stmt.getText(_columnIndexOfArtistsJson)
          val _tmpAlbumName: String? = if (_columnIndexOfAlbumName == -1) null else if (_stmt.isNull(_columnIndexOfAlbumName)) null else _stmt.getText(_columnIndexOfAlbumName)
          // Integer columns come back as Long and are narrowed with toInt, mirroring the widening
          // on write.
          val _tmpDurationSeconds: Int? = if (_columnIndexOfDurationSeconds == -1) null else if (_stmt.isNull(_columnIndexOfDurationSeconds)) null else _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          // bpm is read as a double and narrowed to Float, matching how it was written.
          val _tmpBpm: Float? = if (_columnIndexOfBpm == -1) null else if (_stmt.isNull(_columnIndexOfBpm)) null else _stmt.getDouble(_columnIndexOfBpm).toFloat()
          val _tmpKeyNote: String? = if (_columnIndexOfKeyNote == -1) null else if (_stmt.isNull(_columnIndexOfKeyNote)) null else _stmt.getText(_columnIndexOfKeyNote)
          // A non-null release date string is parsed by the converter and forced non-null with !!.
          // A stored string that parses to null therefore throws NullPointerException and aborts
          // the whole query.
          val _tmpReleaseDate: LocalDate? = if (_columnIndexOfReleaseDate == -1) null else if (_stmt.isNull(_columnIndexOfReleaseDate)) null else __converters.fromStringToLocalDate(_stmt.getText(_columnIndexOfReleaseDate))!!
          val _tmpLabel: String? = if (_columnIndexOfLabel == -1) null else if (_stmt.isNull(_columnIndexOfLabel)) null else _stmt.getText(_columnIndexOfLabel)
          val _tmpStarRating: Int? = if (_columnIndexOfStarRating == -1) null else if (_stmt.isNull(_columnIndexOfStarRating)) null else _stmt.getLong(_columnIndexOfStarRating).toInt()
          val _tmpComments: String? = if (_columnIndexOfComments == -1) null else if (_stmt.isNull(_columnIndexOfComments)) null else _stmt.getText(_columnIndexOfComments)
          val _tmpColorId: Int? = if (_columnIndexOfColorId == -1) null else if (_stmt.isNull(_columnIndexOfColorId)) null else _stmt.getLong(_columnIndexOfColorId).toInt()
          // Both timestamps are required: their columns are read without a NULL check and the
          // converter's result is forced with !!, so a null from fromLongToInstant aborts the read
          // with NullPointerException.
          val _tmpCreatedAt: Instant = __converters.fromLongToInstant(_stmt.getLong(_columnIndexOfCreatedAt))!!
          val _tmpUpdatedAt: Instant = __converters.fromLongToInstant(_stmt.getLong(_columnIndexOfUpdatedAt))!!
          val _item: SourceTrackEntity = SourceTrackEntity(id = _tmpId, parentTrackId = _tmpParentTrackId, sourceType = _tmpSourceType, sourceId = _tmpSourceId, idAtSource = _tmpIdAtSource, localObservationSubjectId = _tmpLocalObservationSubjectId, albumId = _tmpAlbumId, trackCoverImageId = _tmpTrackCoverImageId, title = _tmpTitle, artistsJson = _tmpArtistsJson, albumName = _tmpAlbumName, durationSeconds = _tmpDurationSeconds, bpm = _tmpBpm, keyNote = _tmpKeyNote, releaseDate = _tmpReleaseDate, label = _tmpLabel, starRating = _tmpStarRating, comments = _tmpComments, colorId = _tmpColorId, createdAt = _tmpCreatedAt, updatedAt = _tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally whether mapping succeeds or throws, so a failing
        // converter does not leave the prepared statement open.
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same expansion as getByIds but over parent_track_id, so the result holds every source
   * copy of every listed parent. There is no ORDER BY, so the rows come in whatever order SQLite
   * yields.
   */
  public override suspend fun getByParentTrackIds(parentTrackIds: List<Long>): List<SourceTrackEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM source_tracks WHERE parent_track_id IN (")
    val _inputSizeParentTrackIds54: Int = parentTrackIds.size
    appendPlaceholders(_stringBuilder, _inputSizeParentTrackIds54)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      getByParentTrackIdsQuery(_connection, _sql, parentTrackIds, this)
    }
  }

  /**
   * Returns all rows belonging to one source instance, with the row mapping left to
   * getBySourceIdConnection.
   */
  public override suspend fun getBySourceId(sourceId: Long): List<SourceTrackEntity> {
    val _sql: String = "SELECT * FROM source_tracks WHERE source_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      getBySourceIdConnection(_connection, _sql, sourceId)
    }
  }

  /**
   * COUNT(*) always produces exactly one row, which is 0 for an unknown source id.
   */
  public override suspend fun countBySourceId(sourceId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM source_tracks WHERE source_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      countBySourceIdQuery(_connection, _sql, sourceId)
    }
  }

  /**
   * Returns only the id_at_source values for a source. Duplicates are kept if several rows share
   * an id_at_source.
   */
  public override suspend fun getIdsAtSourceBySourceId(sourceId: Long): List<String> {
    val _sql: String = "SELECT id_at_source FROM source_tracks WHERE source_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          // The SELECT has a single column, so the value is read at position 0 rather than by
          // name.
          val _item: String = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keyset paging over one source: pass the last id of the previous page as afterId. With ids 3,
   * 5, 9 and 12 and limit 2, afterId 0 gives 3 and 5, afterId 5 gives 9 and 12, and afterId 12
   * gives an empty list, which marks the end. Rows inserted or deleted between calls do not shift
   * later pages the way OFFSET would.
   */
  public override suspend fun getBySourceIdAfter(sourceId: Long, afterId: Long, limit: Int): List<SourceTrackEntity> {
    val _sql: String = "SELECT * FROM source_tracks WHERE source_id = ? AND id > ? ORDER BY id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      getBySourceIdAfterConnection(_connection, _sql, sourceId, afterId, limit)
    }
  }

  /**
   * Loads the whole table ordered by id into one list, so memory grows with the table size. Rows
   * are mapped with the same per-column rules as observeByParentTrackId.
   */
  public override suspend fun getAll(): List<SourceTrackEntity> {
    val _sql: String = "SELECT * FROM source_tracks ORDER BY id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfParentTrackId: Int = getColumnIndexOrThrow(_stmt, "parent_track_id")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfIdAtSource: Int = getColumnIndexOrThrow(_stmt, "id_at_source")
        val _columnIndexOfLocalObservationSubjectId: Int = getColumnIndex(_stmt, "local_observation_subject_id")
        val _columnIndexOfAlbumId: Int = getColumnIndex(_stmt, "album_id")
        val _columnIndexOfTrackCoverImageId: Int = getColumnIndex(_stmt, "track_cover_image_id")
        val _columnIndexOfTitle: Int = getColumnIndex(_stmt, "title")
        val _columnIndexOfArtistsJson: Int = getColumnIndex(_stmt, "artists_json")
        val _columnIndexOfAlbumName: Int = getColumnIndex(_stmt, "album_name")
        val _columnIndexOfDurationSeconds: Int = getColumnIndex(_stmt, "duration_seconds")
        val _columnIndexOfBpm: Int = getColumnIndex(_stmt, "bpm")
        val _columnIndexOfKeyNote: Int = getColumnIndex(_stmt, "key_note")
        val _columnIndexOfReleaseDate: Int = getColumnIndex(_stmt, "release_date")
        val _columnIndexOfLabel: Int = getColumnIndex(_stmt, "label")
        val _columnIndexOfStarRating: Int = getColumnIndex(_stmt, "star_rating")
        val _columnIndexOfComments: Int = getColumnIndex(_stmt, "comments")
        val _columnIndexOfColorId: Int = getColumnIndex(_stmt, "color_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<SourceTrackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpParentTrackId: Long = _stmt.getLong(_columnIndexOfParentTrackId)
          val _tmpSourceType: SourceTypeEntity = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfSourceType))
          val _tmpSourceId: Long = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpIdAtSource: String = _stmt.getText(_columnIndexOfIdAtSource)
          val _tmpLocalObservationSubjectId: String? = if (_columnIndexOfLocalObservationSubjectId == -1) null else if (_stmt.isNull(_columnIndexOfLocalObservationSubjectId)) null else _stmt.getText(_columnIndexOfLocalObservationSubjectId)
          val _tmpAlbumId: Long? = if (_columnIndexOfAlbumId == -1) null else if (_stmt.isNull(_columnIndexOfAlbumId)) null else _stmt.getLong(_columnIndexOfAlbumId)
          val _tmpTrackCoverImageId: Long? = if (_columnIndexOfTrackCoverImageId == -1) null else if (_stmt.isNull(_columnIndexOfTrackCoverImageId)) null else _stmt.getLong(_columnIndexOfTrackCoverImageId)
          val _tmpTitle: String? = if (_columnIndexOfTitle == -1) null else if (_stmt.isNull(_columnIndexOfTitle)) null else _stmt.getText(_columnIndexOfTitle)
          val _tmpArtistsJson: String? = if (_columnIndexOfArtistsJson == -1) null else if (_stmt.isNull(_columnIndexOfArtistsJson)) null else _stmt.getText(_columnIndexOfArtistsJson)
          val _tmpAlbumName: String? = if (_columnIndexOfAlbumName == -1) null else if (_stmt.isNull(_columnIndexOfAlbumName)) null else _stmt.getText(_columnIndexOfAlbumName)
          val _tmpDurationSeconds: Int? = if (_columnIndexOfDurationSeconds == -1) null else if (_stmt.isNull(_columnIndexOfDurationSeconds)) null else _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          val _tmpBpm: Float? = if (_columnIndexOfBpm == -1) null else if (_stmt.isNull(_columnIndexOfBpm)) null else _stmt.getDouble(_columnIndexOfBpm).toFloat()
          val _tmpKeyNote: String? = if (_columnIndexOfKeyNote == -1) null else if (_stmt.isNull(_columnIndexOfKeyNote)) null else _stmt.getText(_columnIndexOfKeyNote)
          val _tmpReleaseDate: LocalDate? = if (_columnIndexOfReleaseDate == -1) null else if (_stmt.isNull(_columnIndexOfReleaseDate)) null else __converters.fromStringToLocalDate(_stmt.getText(_columnIndexOfReleaseDate))!!
          val _tmpLabel: String? = if (_columnIndexOfLabel == -1) null else if (_stmt.isNull(_columnIndexOfLabel)) null else _stmt.getText(_columnIndexOfLabel)
          val _tmpStarRating: Int? = if (_columnIndexOfStarRating == -1) null else if (_stmt.isNull(_columnIndexOfStarRating)) null else _stmt.getLong(_columnIndexOfStarRating).toInt()
          val _tmpComments: String? = if (_columnIndexOfComments == -1) null else if (_stmt.isNull(_columnIndexOfComments)) null else _stmt.getText(_columnIndexOfComments)
          val _tmpColorId: Int? = if (_columnIndexOfColorId == -1) null else if (_stmt.isNull(_columnIndexOfColorId)) null else _stmt.getLong(_columnIndexOfColorId).toInt()
          val _tmpCreatedAt: Instant = __converters.fromLongToInstant(_stmt.getLong(_columnIndexOfCreatedAt))!!
          val _tmpUpdatedAt: Instant = __converters.fromLongToInstant(_stmt.getLong(_columnIndexOfUpdatedAt))!!
          val _item: SourceTrackEntity = SourceTrackEntity(id = _tmpId, parentTrackId = _tmpParentTrackId, sourceType = _tmpSourceType, sourceId = _tmpSourceId, idAtSource = _tmpIdAtSource, localObservationSubjectId = _tmpLocalObservationSubjectId, albumId = _tmpAlbumId, trackCoverImageId = _tmpTrackCoverImageId, title = _tmpTitle, artistsJson = _tmpArtistsJson, albumName = _tmpAlbumName, durationSeconds = _tmpDurationSeconds, bpm = _tmpBpm, keyNote = _tmpKeyNote, releaseDate = _tmpReleaseDate, label = _tmpLabel, starRating = _tmpStarRating, comments = _tmpComments, colorId = _tmpColorId, createdAt = _tmpCreatedAt, updatedAt = _tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Offset paging for backups: limit 100 with offset 200 returns the 201st to 300th rows by
   * ascending id. OFFSET counts rows at query time, so inserts or deletes between calls can skip
   * or repeat rows across pages.
   */
  public override suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<SourceTrackEntity> {
    val _sql: String = "SELECT * FROM source_tracks ORDER BY id ASC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // limit binds before offset because LIMIT ? comes before OFFSET ? in the SQL.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        _stmt.bindLong(_argIndex, offset.toLong())
        _argIndex++
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfParentTrackId: Int = getColumnIndexOrThrow(_stmt, "parent_track_id")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfIdAtSource: Int = getColumnIndexOrThrow(_stmt, "id_at_source")
        val _columnIndexOfLocalObservationSubjectId: Int = getColumnIndex(_stmt, "local_observation_subject_id")
        val _columnIndexOfAlbumId: Int = getColumnIndex(_stmt, "album_id")
        val _columnIndexOfTrackCoverImageId: Int = getColumnIndex(_stmt, "track_cover_image_id")
        val _columnIndexOfTitle: Int = getColumnIndex(_stmt, "title")
        val _columnIndexOfArtistsJson: Int = getColumnIndex(_stmt, "artists_json")
        val _columnIndexOfAlbumName: Int = getColumnIndex(_stmt, "album_name")
        val _columnIndexOfDurationSeconds: Int = getColumnIndex(_stmt, "duration_seconds")
        val _columnIndexOfBpm: Int = getColumnIndex(_stmt, "bpm")
        val _columnIndexOfKeyNote: Int = getColumnIndex(_stmt, "key_note")
        val _columnIndexOfReleaseDate: Int = getColumnIndex(_stmt, "release_date")
        val _columnIndexOfLabel: Int = getColumnIndex(_stmt, "label")
        val _columnIndexOfStarRating: Int = getColumnIndex(_stmt, "star_rating")
        val _columnIndexOfComments: Int = getColumnIndex(_stmt, "comments")
        val _columnIndexOfColorId: Int = getColumnIndex(_stmt, "color_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<SourceTrackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpParentTrackId: Long = _stmt.getLong(_columnIndexOfParentTrackId)
          val _tmpSourceType: SourceTypeEntity = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfSourceType))
          val _tmpSourceId: Long = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpIdAtSource: String = _stmt.getText(_columnIndexOfIdAtSource)
          val _tmpLocalObservationSubjectId: String? = if (_columnIndexOfLocalObservationSubjectId == -1) null else if (_stmt.isNull(_columnIndexOfLocalObservationSubjectId)) null else _stmt.getText(_columnIndexOfLocalObservationSubjectId)
          val _tmpAlbumId: Long? = if (_columnIndexOfAlbumId == -1) null else if (_stmt.isNull(_columnIndexOfAlbumId)) null else _stmt.getLong(_columnIndexOfAlbumId)
          val _tmpTrackCoverImageId: Long? = if (_columnIndexOfTrackCoverImageId == -1) null else if (_stmt.isNull(_columnIndexOfTrackCoverImageId)) null else _stmt.getLong(_columnIndexOfTrackCoverImageId)
          val _tmpTitle: String? = if (_columnIndexOfTitle == -1) null else if (_stmt.isNull(_columnIndexOfTitle)) null else _stmt.getText(_columnIndexOfTitle)
          val _tmpArtistsJson: String? = if (_columnIndexOfArtistsJson == -1) null else if (_stmt.isNull(_columnIndexOfArtistsJson)) null else _stmt.getText(_columnIndexOfArtistsJson)
          val _tmpAlbumName: String? = if (_columnIndexOfAlbumName == -1) null else if (_stmt.isNull(_columnIndexOfAlbumName)) null else _stmt.getText(_columnIndexOfAlbumName)
          val _tmpDurationSeconds: Int? = if (_columnIndexOfDurationSeconds == -1) null else if (_stmt.isNull(_columnIndexOfDurationSeconds)) null else _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          val _tmpBpm: Float? = if (_columnIndexOfBpm == -1) null else if (_stmt.isNull(_columnIndexOfBpm)) null else _stmt.getDouble(_columnIndexOfBpm).toFloat()
          val _tmpKeyNote: String? = if (_columnIndexOfKeyNote == -1) null else if (_stmt.isNull(_columnIndexOfKeyNote)) null else _stmt.getText(_columnIndexOfKeyNote)
          val _tmpReleaseDate: LocalDate? = if (_columnIndexOfReleaseDate == -1) null else if (_stmt.isNull(_columnIndexOfReleaseDate)) null else __converters.fromStringToLocalDate(_stmt.getText(_columnIndexOfReleaseDate))!!
          val _tmpLabel: String? = if (_columnIndexOfLabel == -1) null else if (_stmt.isNull(_columnIndexOfLabel)) null else _stmt.getText(_columnIndexOfLabel)
          val _tmpStarRating: Int? = if (_columnIndexOfStarRating == -1) null else if (_stmt.isNull(_columnIndexOfStarRating)) null else _stmt.getLong(_columnIndexOfStarRating).toInt()
          val _tmpComments: String? = if (_columnIndexOfComments == -1) null else if (_stmt.isNull(_columnIndexOfComments)) null else _stmt.getText(_columnIndexOfComments)
          val _tmpColorId: Int? = if (_columnIndexOfColorId == -1) null else if (_stmt.isNull(_columnIndexOfColorId)) null else _stmt.getLong(_columnIndexOfColorId).toInt()
          val _tmpCreatedAt: Instant = __converters.fromLongToInstant(_stmt.getLong(_columnIndexOfCreatedAt))!!
          val _tmpUpdatedAt: Instant = __converters.fromLongToInstant(_stmt.getLong(_columnIndexOfUpdatedAt))!!
          val _item: SourceTrackEntity = SourceTrackEntity(id = _tmpId, parentTrackId = _tmpParentTrackId, sourceType = _tmpSourceType, sourceId = _tmpSourceId, idAtSource = _tmpIdAtSource, localObservationSubjectId = _tmpLocalObservationSubjectId, albumId = _tmpAlbumId, trackCoverImageId = _tmpTrackCoverImageId, title = _tmpTitle, artistsJson = _tmpArtistsJson, albumName = _tmpAlbumName, durationSeconds = _tmpDurationSeconds, bpm = _tmpBpm, keyNote = _tmpKeyNote, releaseDate = _tmpReleaseDate, label = _tmpLabel, starRating = _tmpStarRating, comments = _tmpComments, colorId = _tmpColorId, createdAt = _tmpCreatedAt, updatedAt = _tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects by SQLite's rowid rather than by the id column. The IN list is expanded as in
   * getByIds, and the mapping is handed to getByRowIdsForCollectionBackupQuery.
   */
  public override suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<SourceTrackEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM source_tracks WHERE rowid IN (")
    val _inputSizeRowIds44: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSizeRowIds44)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      getByRowIdsForCollectionBackupQuery(_connection, _sql, rowIds, this)
    }
  }

  /**
   * Counts all rows as a Long, unlike countBySourceId, which returns Int.
   */
  public override suspend fun countAll(): Long {
    val _sql: String = "SELECT COUNT(*) FROM source_tracks"
    return performSuspending(__db, true, false) { _connection ->
      countAllQuery(_connection, _sql)
    }
  }

  /**
   * Matches on source type and id_at_source only and ignores source_id. If several source
   * instances hold the same id_at_source, LIMIT 1 without ORDER BY returns whichever row SQLite
   * reaches first.
   */
  public override suspend fun getByIdAtSource(sourceType: SourceTypeEntity, idAtSource: String): SourceTrackEntity? {
    val _sql: String = """
        SELECT * FROM source_tracks
        WHERE source_type = ?
          AND id_at_source = ?
        LIMIT 1
    """
    return performSuspending(__db, true, false) { _connection ->
      selectByIdAtSource(_connection, _sql, this, sourceType, idAtSource)
    }
  }

  /**
   * Exact lookup on the full source key of type, instance and id_at_source; LIMIT 1 keeps at most
   * one row even if the key occurs more than once.
   */
  public override suspend fun getBySourceAndIdAtSource(sourceType: SourceTypeEntity, sourceId: Long, idAtSource: String): SourceTrackEntity? {
    val _sql: String = """
        SELECT * FROM source_tracks
        WHERE source_type = ?
          AND source_id = ?
          AND id_at_source = ?
        LIMIT 1
    """
    return performSuspending(__db, true, false) { _connection ->
      readSourceTrackBySourceAndIdAtSource(_connection, _sql, this, sourceType, sourceId, idAtSource)
    }
  }

  /**
   * Batch form of getBySourceAndIdAtSource. The SQL puts fixed placeholders for type and source id
   * before the expanded IN list, so values must be bound as the type, then the source id, then
   * each id_at_source in list order. Results are ordered by id, and ids with no row are absent.
   */
  public override suspend fun getBySourceAndIdsAtSource(sourceType: SourceTypeEntity, sourceId: Long, idsAtSource: List<String>): List<SourceTrackEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("""
        SELECT * FROM source_tracks
        WHERE source_type = """)
    _stringBuilder.append("?")
    _stringBuilder.append("""
          AND source_id = """)
    _stringBuilder.append("?")
    _stringBuilder.append("""
          AND id_at_source IN (""")
    val _inputSizeIdsAtSource144: Int = idsAtSource.size
    appendPlaceholders(_stringBuilder, _inputSizeIdsAtSource144)
    _stringBuilder.append(""")
        ORDER BY id ASC
    """)
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      readSourceTrackBySourceAndIdsAtSource(_connection, _sql, this, sourceType, sourceId, idsAtSource)
    }
  }

  /**
   * Deletes one row by primary key inside a write transaction. Deleting an id with no row changes
   * nothing and does not fail.
   */
  public override suspend fun deleteById(id: Long): Unit {
    val _sql: String = "DELETE FROM source_tracks WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      deleteByIdQuery(_connection, _sql, id)
    }
  }

  /**
   * Rewrites the id_at_source of one row, which changes the source key that the lookups in this
   * class match it by. The new value binds first because SET comes before WHERE.
   */
  public override suspend fun updateIdAtSource(id: Long, idAtSource: String): Unit {
    val _sql: String = "UPDATE source_tracks SET id_at_source = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, idAtSource)
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns rows whose source type is Bandcamp and whose id_at_source is empty or not made purely
   * of digits. The id test in getBandcampCopyUrls is the exact opposite of this one.
   */
  public override suspend fun getBandcampCopiesWithLegacyIds(): List<SourceTrackEntity> {
    // GLOB '*[^0-9]*' matches any text with at least one non-digit: 12ab and a-3 match, 4567 does
    // not. Together with the = '' test this also catches empty ids, which GLOB alone would not
    // match.
    val _sql: String = "SELECT * FROM source_tracks WHERE source_type = 'Bandcamp' AND (id_at_source = '' OR id_at_source GLOB '*[^0-9]*')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfParentTrackId: Int = getColumnIndexOrThrow(_stmt, "parent_track_id")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfIdAtSource: Int = getColumnIndexOrThrow(_stmt, "id_at_source")
        val _columnIndexOfLocalObservationSubjectId: Int = getColumnIndex(_stmt, "local_observation_subject_id")
        val _columnIndexOfAlbumId: Int = getColumnIndex(_stmt, "album_id")
        val _columnIndexOfTrackCoverImageId: Int = getColumnIndex(_stmt, "track_cover_image_id")
        val _columnIndexOfTitle: Int = getColumnIndex(_stmt, "title")
        val _columnIndexOfArtistsJson: Int = getColumnIndex(_stmt, "artists_json")
        val _columnIndexOfAlbumName: Int = getColumnIndex(_stmt, "album_name")
        val _columnIndexOfDurationSeconds: Int = getColumnIndex(_stmt, "duration_seconds")
        val _columnIndexOfBpm: Int = getColumnIndex(_stmt, "bpm")
        val _columnIndexOfKeyNote: Int = getColumnIndex(_stmt, "key_note")
        val _columnIndexOfReleaseDate: Int = getColumnIndex(_stmt, "release_date")
        val _columnIndexOfLabel: Int = getColumnIndex(_stmt, "label")
        val _columnIndexOfStarRating: Int = getColumnIndex(_stmt, "star_rating")
        val _columnIndexOfComments: Int = getColumnIndex(_stmt, "comments")
        val _columnIndexOfColorId: Int = getColumnIndex(_stmt, "color_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<SourceTrackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpParentTrackId: Long = _stmt.getLong(_columnIndexOfParentTrackId)
          val _tmpSourceType: SourceTypeEntity = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfSourceType))
          val _tmpSourceId: Long = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpIdAtSource: String = _stmt.getText(_columnIndexOfIdAtSource)
          val _tmpLocalObservationSubjectId: String? = if (_columnIndexOfLocalObservationSubjectId == -1) null else if (_stmt.isNull(_columnIndexOfLocalObservationSubjectId)) null else _stmt.getText(_columnIndexOfLocalObservationSubjectId)
          val _tmpAlbumId: Long? = if (_columnIndexOfAlbumId == -1) null else if (_stmt.isNull(_columnIndexOfAlbumId)) null else _stmt.getLong(_columnIndexOfAlbumId)
          val _tmpTrackCoverImageId: Long? = if (_columnIndexOfTrackCoverImageId == -1) null else if (_stmt.isNull(_columnIndexOfTrackCoverImageId)) null else _stmt.getLong(_columnIndexOfTrackCoverImageId)
          val _tmpTitle: String? = if (_columnIndexOfTitle == -1) null else if (_stmt.isNull(_columnIndexOfTitle)) null else _stmt.getText(_columnIndexOfTitle)
          val _tmpArtistsJson: String? = if (_columnIndexOfArtistsJson == -1) null else if (_stmt.isNull(_columnIndexOfArtistsJson)) null else _stmt.getText(_columnIndexOfArtistsJson)
          val _tmpAlbumName: String? = if (_columnIndexOfAlbumName == -1) null else if (_stmt.isNull(_columnIndexOfAlbumName)) null else _stmt.getText(_columnIndexOfAlbumName)
          val _tmpDurationSeconds: Int? = if (_columnIndexOfDurationSeconds == -1) null else if (_stmt.isNull(_columnIndexOfDurationSeconds)) null else _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          val _tmpBpm: Float? = if (_columnIndexOfBpm == -1) null else if (_stmt.isNull(_columnIndexOfBpm)) null else _stmt.getDouble(_columnIndexOfBpm).toFloat()
          val _tmpKeyNote: String? = if (_columnIndexOfKeyNote == -1) null else if (_stmt.isNull(_columnIndexOfKeyNote)) null else _stmt.getText(_columnIndexOfKeyNote)
          val _tmpReleaseDate: LocalDate? = if (_columnIndexOfReleaseDate == -1) null else if (_stmt.isNull(_columnIndexOfReleaseDate)) null else __converters.fromStringToLocalDate(_stmt.getText(_columnIndexOfReleaseDate))!!
          val _tmpLabel: String? = if (_columnIndexOfLabel == -1) null else if (_stmt.isNull(_columnIndexOfLabel)) null else _stmt.getText(_columnIndexOfLabel)
          val _tmpStarRating: Int? = if (_columnIndexOfStarRating == -1) null else if (_stmt.isNull(_columnIndexOfStarRating)) null else _stmt.getLong(_columnIndexOfStarRating).toInt()
          val _tmpComments: String? = if (_columnIndexOfComments == -1) null else if (_stmt.isNull(_columnIndexOfComments)) null else _stmt.getText(_columnIndexOfComments)
          val _tmpColorId: Int? = if (_columnIndexOfColorId == -1) null else if (_stmt.isNull(_columnIndexOfColorId)) null else _stmt.getLong(_columnIndexOfColorId).toInt()
          val _tmpCreatedAt: Instant = __converters.fromLongToInstant(_stmt.getLong(_columnIndexOfCreatedAt))!!
          val _tmpUpdatedAt: Instant = __converters.fromLongToInstant(_stmt.getLong(_columnIndexOfUpdatedAt))!!
          val _item: SourceTrackEntity = SourceTrackEntity(id = _tmpId, parentTrackId = _tmpParentTrackId, sourceType = _tmpSourceType, sourceId = _tmpSourceId, idAtSource = _tmpIdAtSource, localObservationSubjectId = _tmpLocalObservationSubjectId, albumId = _tmpAlbumId, trackCoverImageId = _tmpTrackCoverImageId, title = _tmpTitle, artistsJson = _tmpArtistsJson, albumName = _tmpAlbumName, durationSeconds = _tmpDurationSeconds, bpm = _tmpBpm, keyNote = _tmpKeyNote, releaseDate = _tmpReleaseDate, label = _tmpLabel, starRating = _tmpStarRating, comments = _tmpComments, colorId = _tmpColorId, createdAt = _tmpCreatedAt, updatedAt = _tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Joins each Bandcamp row of the listed source instances to its entity_metadata entry with
   * entity_type 'Track' and meta_key 'url', matching on source text, source id and id_at_source.
   * The inner join drops rows without that entry, and a row with several url entries appears once
   * per entry.
   */
  public override suspend fun getBandcampCopyUrls(sourceIds: List<Long>): List<BandcampCopyUrlRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("""
        SELECT st.id AS sourceTrackId, st.source_id AS sourceId, st.id_at_source AS idAtSource,
            st.parent_track_id AS parentTrackId, m.meta_value AS url
        FROM source_tracks st
        JOIN entity_metadata m ON m.entity_type = 'Track' AND m.source = st.source_type
            AND m.source_id = st.source_id AND m.entity_id = st.id_at_source AND m.meta_key = 'url'
        WHERE st.source_type = 'Bandcamp' AND st.source_id IN (""")
    val _inputSizeSourceIds447: Int = sourceIds.size
    appendPlaceholders(_stringBuilder, _inputSizeSourceIds447)
    // The closing parenthesis ends the source_id list expanded above. The id test then keeps only
    // non-empty, all-digit values, the complement of the test in getBandcampCopiesWithLegacyIds.
    _stringBuilder.append(""")
            AND st.id_at_source <> '' AND st.id_at_source NOT GLOB '*[^0-9]*'
        """)
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      selectBandcampCopyUrls(_connection, _sql, sourceIds)
    }
  }

  /**
   * Deletes by the full source key. The converter is passed along so that the source type can be
   * bound as the same text that insert stores.
   */
  public override suspend fun deleteBySourceAndIdAtSource(sourceType: SourceTypeEntity, sourceId: Long, idAtSource: String): Unit {
    val _sql: String = "DELETE FROM source_tracks WHERE source_type = ? AND source_id = ? AND id_at_source = ?"
    return performSuspending(__db, false, true) { _connection ->
      deleteBySourceAndIdAtSourceQuery(_connection, _sql, __converters, sourceType, sourceId, idAtSource)
    }
  }

  /**
   * Removes every source copy of one parent track in a single statement.
   */
  public override suspend fun deleteByParentTrackId(parentTrackId: Long): Unit {
    val _sql: String = "DELETE FROM source_tracks WHERE parent_track_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      deleteByParentTrackIdQuery(_connection, _sql, parentTrackId)
    }
  }

  /**
   * Moves every copy from fromParentId to toParentId in one statement. toParentId binds first
   * because the SET placeholder comes before the WHERE one, and equal ids leave the rows
   * unchanged.
   */
  public override suspend fun reparent(fromParentId: Long, toParentId: Long): Unit {
    val _sql: String = "UPDATE source_tracks SET parent_track_id = ? WHERE parent_track_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, toParentId)
        _argIndex++
        _stmt.bindLong(_argIndex, fromParentId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves a single source row, chosen by its own id, under newParentId, while other copies of the
   * old parent stay where they are.
   */
  public override suspend fun reparentSingle(id: Long, newParentId: Long): Unit {
    val _sql: String = "UPDATE source_tracks SET parent_track_id = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, newParentId)
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets or clears album_id for the rows with this source key. A null albumId binds SQL NULL,
   * which has the same effect as clearAlbumId.
   */
  public override suspend fun updateAlbumId(sourceType: SourceTypeEntity, sourceId: Long, idAtSource: String, albumId: Long?): Unit {
    val _sql: String = """
        UPDATE source_tracks
        SET album_id = ?
        WHERE source_type = ?
          AND source_id = ?
          AND id_at_source = ?
    """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The album value is bound first because the SET placeholder comes before the three WHERE
        // placeholders.
        if (albumId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, albumId)
        }
        _argIndex++
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(sourceType))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.bindText(_argIndex, idAtSource)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets album_id to NULL for the rows with this source key. The binding is handed to
   * clearAlbumIdQuery together with the converter.
   */
  public override suspend fun clearAlbumId(sourceType: SourceTypeEntity, sourceId: Long, idAtSource: String): Unit {
    val _sql: String = """
        UPDATE source_tracks
        SET album_id = NULL
        WHERE source_type = ?
          AND source_id = ?
          AND id_at_source = ?
    """
    return performSuspending(__db, false, true) { _connection ->
      clearAlbumIdQuery(_connection, _sql, __converters, sourceType, sourceId, idAtSource)
    }
  }

  /**
   * Sets or clears the cover image for one source key. A null imageId binds NULL, and the type,
   * source id and id_at_source follow in WHERE order.
   */
  public override suspend fun updateTrackCoverImageId(sourceType: SourceTypeEntity, sourceId: Long, idAtSource: String, imageId: Long?): Unit {
    val _sql: String = """
        UPDATE source_tracks
        SET track_cover_image_id = ?
        WHERE source_type = ?
          AND source_id = ?
          AND id_at_source = ?
    """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (imageId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, imageId)
        }
        _argIndex++
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(sourceType))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.bindText(_argIndex, idAtSource)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fills the cover only on this parent's rows that have none yet and whose source type is not
   * 'Tangle', so rows with a cover keep it. Take copies A with no cover, B with cover 9 and C of
   * type Tangle with no cover: only A gets imageId.
   */
  public override suspend fun fillMissingTrackCoverImageId(parentTrackId: Long, imageId: Long): Unit {
    val _sql: String = """
        UPDATE source_tracks
        SET track_cover_image_id = ?
        WHERE parent_track_id = ?
          AND track_cover_image_id IS NULL
          AND source_type != 'Tangle'
    """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, imageId)
        _argIndex++
        _stmt.bindLong(_argIndex, parentTrackId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same fill-only-if-missing rule as fillMissingTrackCoverImageId, but only on 'Spotify'
   * and 'SpotifyCsv' rows, so copies from any other source type are never touched.
   */
  public override suspend fun fillMissingSpotifyCatalogCoverImageId(parentTrackId: Long, imageId: Long): Unit {
    val _sql: String = """
        UPDATE source_tracks
        SET track_cover_image_id = ?
        WHERE parent_track_id = ?
          AND track_cover_image_id IS NULL
          AND source_type IN ('Spotify', 'SpotifyCsv')
    """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, imageId)
        _argIndex++
        _stmt.bindLong(_argIndex, parentTrackId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * DISTINCT collapses repeated albums and IS NOT NULL drops copies without an album. A parent
   * whose copies are on albums 4 and 4 and one with no album yields just 4.
   */
  public override suspend fun getAlbumIdsForParentTrack(parentTrackId: Long): List<Long> {
    val _sql: String = "SELECT DISTINCT album_id FROM source_tracks WHERE parent_track_id = ? AND album_id IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, parentTrackId)
        _argIndex++
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Multi-parent form: the fixed album_id filter is appended right after the IN list in the same
   * string, and only the parent ids are bound.
   */
  public override suspend fun getAlbumIdsForParentTracks(parentTrackIds: List<Long>): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT DISTINCT album_id FROM source_tracks WHERE parent_track_id IN (")
    val _inputSizeParentTrackIds70: Int = parentTrackIds.size
    appendPlaceholders(_stringBuilder, _inputSizeParentTrackIds70)
    _stringBuilder.append(") AND album_id IS NOT NULL")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item in parentTrackIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds which of the given parents have a copy from this source type and instance on albumId.
   * The placeholders run parent list first, then type, source id and album id, and the binding
   * below follows that order, so changing the SQL layout means changing the binding too.
   */
  public override suspend fun getParentTrackIdsForSourceAlbum(parentTrackIds: List<Long>, sourceType: SourceTypeEntity, sourceId: Long, albumId: Long): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("""
        SELECT DISTINCT parent_track_id
        FROM source_tracks
        WHERE parent_track_id IN (""")
    val _inputSizeParentTrackIds102: Int = parentTrackIds.size
    appendPlaceholders(_stringBuilder, _inputSizeParentTrackIds102)
    _stringBuilder.append(""")
          AND source_type = """)
    _stringBuilder.append("?")
    _stringBuilder.append("""
          AND source_id = """)
    _stringBuilder.append("?")
    _stringBuilder.append("""
          AND album_id = """)
    _stringBuilder.append("?")
    _stringBuilder.append("""
    """)
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item in parentTrackIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(sourceType))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.bindLong(_argIndex, albumId)
        _argIndex++
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves album_id to albumId for rows whose parent is listed and whose current album is in
   * fromAlbumIds. With parents 1 and 2, fromAlbumIds 7 and 8 and albumId 9, parent 1's rows on
   * album 7 or 8 become 9, while its rows on album 5 stay. An empty list on either side gives IN
   * () and updates nothing.
   */
  public override suspend fun reassignAlbumIds(parentTrackIds: List<Long>, fromAlbumIds: List<Long>, albumId: Long): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE source_tracks SET album_id = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE parent_track_id IN (")
    val _inputSizeParentTrackIds71: Int = parentTrackIds.size
    appendPlaceholders(_stringBuilder, _inputSizeParentTrackIds71)
    _stringBuilder.append(") AND album_id IN (")
    val _inputSizeFromAlbumIds105: Int = fromAlbumIds.size
    appendPlaceholders(_stringBuilder, _inputSizeFromAlbumIds105)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding order must follow the SQL: the SET value, then every parent id, then every album
        // id to move away from.
        _stmt.bindLong(_argIndex, albumId)
        _argIndex++
        for (_item in parentTrackIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        for (_item in fromAlbumIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Album merge across the whole table: every row on fromAlbumId moves to toAlbumId, whatever its
   * parent or source.
   */
  public override suspend fun reassignAlbumId(fromAlbumId: Long, toAlbumId: Long): Unit {
    val _sql: String = "UPDATE source_tracks SET album_id = ? WHERE album_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, toAlbumId)
        _argIndex++
        _stmt.bindLong(_argIndex, fromAlbumId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the id_at_source of every row whose type is one of companionTypes, with duplicates
   * kept and no ORDER BY. The binding of the type list is left to
   * getCompanionStreamingUrisConnection.
   */
  public override suspend fun getCompanionStreamingUris(companionTypes: List<SourceTypeEntity>): List<String> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("""
        SELECT id_at_source FROM source_tracks
        WHERE source_type IN (""")
    val _inputSizeCompanionTypes78: Int = companionTypes.size
    appendPlaceholders(_stringBuilder, _inputSizeCompanionTypes78)
    _stringBuilder.append(""")
    """)
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      getCompanionStreamingUrisConnection(_connection, _sql, companionTypes)
    }
  }

  /**
   * Returns the distinct parent tracks that have any copy in this source instance.
   */
  public override suspend fun getParentTrackIdsBySourceId(sourceId: Long): List<Long> {
    val _sql: String = "SELECT DISTINCT parent_track_id FROM source_tracks WHERE source_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getParentTrackIdsBySourceIdAndPath(sourceId: Long, pathPrefix: String): List<Long> {
    // The prefix test compares the first length(prefix) characters of id_at_source with the
    // prefix, so no LIKE wildcards need escaping, and pathPrefix is bound twice. The prefix
    // /music/a matches /music/a/x.flac and also /music/ab.flac. An empty prefix matches every row
    // of the source.
    val _sql: String = "SELECT DISTINCT parent_track_id FROM source_tracks WHERE source_id = ? AND substr(id_at_source, 1, length(?)) = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.bindText(_argIndex, pathPrefix)
        _argIndex++
        _stmt.bindText(_argIndex, pathPrefix)
        _argIndex++
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts distinct parent tracks, not rows, so two copies of one parent in the same source
   * instance count once.
   */
  public override suspend fun countTracksBySourceAndInstance(sourceType: SourceTypeEntity, sourceId: Long): Int {
    val _sql: String = "SELECT COUNT(DISTINCT parent_track_id) FROM source_tracks WHERE source_type = ? AND source_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      countTracksBySourceAndInstanceQuery(_connection, _sql, __converters, sourceType, sourceId)
    }
  }

  /**
   * EXISTS stops at the first match and yields exactly one row holding 0 or 1. The false branch
   * covers only the case where step finds no row.
   */
  public override suspend fun hasTracksBySourceAndInstance(sourceType: SourceTypeEntity, sourceId: Long): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM source_tracks WHERE source_type = ? AND source_id = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(sourceType))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        val _result: Boolean
        if (_stmt.step()) {
          _result = _stmt.getLong(0) != 0L
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets updated_at for the rows with this source key without touching other columns. The
   * timestamp goes through instantToLong and binds NULL if that yields null.
   */
  public override suspend fun touchUpdatedAt(sourceType: SourceTypeEntity, sourceId: Long, idAtSource: String, updatedAt: Instant): Unit {
    val _sql: String = """
        UPDATE source_tracks
        SET updated_at = ?
        WHERE source_type = ? AND source_id = ? AND id_at_source = ?
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp_31642: Long? = __converters.instantToLong(updatedAt)
        if (_tmp_31642 == null) { _stmt.bindNull(_argIndex) } else { _stmt.bindLong(_argIndex, _tmp_31642) }
        _argIndex++
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(sourceType))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.bindText(_argIndex, idAtSource)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists rows of sourceType whose parent track lacks bpm or key and that have a non-empty
   * entity_metadata value under streamingUrlKey. A row qualifies only where it cannot supply what
   * the parent misses, meaning both lack bpm or both lack key, and an empty key counts as missing.
   * A parent with no bpm and key Am whose source has bpm 120 is left out. A parent with neither
   * value whose source has bpm 120 and no key is kept.
   */
  public override suspend fun findEligibleBandcampAudioAnalysisCandidates(sourceType: SourceTypeEntity, entityType: MetadataEntityType, streamingUrlKey: String, sourceId: Long?): List<BandcampAudioAnalysisCandidateRow> {
    val _sql: String = """
        SELECT
            t.track_id AS parentTrackId,
            t.bpm AS parentBpm,
            t.key_note AS parentKey,
            st.id AS sourceTrackId,
            st.id_at_source AS idAtSource,
            st.bpm AS sourceBpm,
            st.key_note AS sourceKey,
            em.meta_value AS audioUrl
        FROM source_tracks st
        JOIN tracks t ON t.track_id = st.parent_track_id
        JOIN entity_metadata em
          ON em.entity_id = st.id_at_source
         AND em.entity_type = ?
         AND em.source = st.source_type
         AND em.source_id = st.source_id
         AND em.meta_key = ?
        WHERE st.source_type = ?
          AND (? IS NULL OR st.source_id = ?)
          AND em.meta_value != ''
          AND (
            t.bpm IS NULL
            OR t.key_note IS NULL
            OR t.key_note = ''
          )
          AND (
            (t.bpm IS NULL AND st.bpm IS NULL)
            OR ((t.key_note IS NULL OR t.key_note = '') AND (st.key_note IS NULL OR st.key_note = ''))
          )
        ORDER BY st.parent_track_id ASC, st.id ASC
    """
    // Arguments go to the helper in placeholder order: entityType, streamingUrlKey, sourceType,
    // then sourceId. The SQL reads sourceId at two placeholders, so a null sourceId makes (? IS
    // NULL OR ...) true and matches every source instance.
    return performSuspending(__db, true, false) { _connection ->
      findEligibleBandcampAudioAnalysisCandidates(_connection, _sql, entityType, streamingUrlKey, sourceType, sourceId)
    }
  }

  /**
   * Fills bpm and key only where they are missing and never overwrites existing values. An empty
   * key argument is ignored like a null one, and an empty stored key counts as missing. Given bpm
   * 124 and an empty key, a row with no bpm and key Gm gets bpm 124 and keeps Gm. The WHERE
   * repeats the CASE tests, so a call that would change nothing matches no row.
   */
  public override suspend fun fillMissingAudioAnalysis(sourceTrackId: Long, bpm: Float?, key: String?): Int {
    val _sql: String = """
        UPDATE source_tracks
        SET bpm = CASE
                WHEN ? IS NOT NULL AND bpm IS NULL THEN ?
                ELSE bpm
            END,
            key_note = CASE
                WHEN ? IS NOT NULL AND ? != '' AND (key_note IS NULL OR key_note = '') THEN ?
                ELSE key_note
            END
        WHERE id = ?
          AND (
            (? IS NOT NULL AND bpm IS NULL)
            OR (? IS NOT NULL AND ? != '' AND (key_note IS NULL OR key_note = ''))
          )
    """
    // The SQL has nine placeholders: bpm twice, key three times and the id, then bpm once and key
    // twice for the WHERE. fillMissingAudioAnalysisQuery receives bpm, key and sourceTrackId to
    // fill them and supplies the Int result.
    return performSuspending(__db, false, true) { _connection ->
      fillMissingAudioAnalysisQuery(_connection, _sql, bpm, key, sourceTrackId)
    }
  }

  /**
   * Returns null both when no row has this id and when its parent_track_id column is NULL.
   */
  public override suspend fun getParentTrackId(sourceTrackId: Long): Long? {
    val _sql: String = "SELECT parent_track_id FROM source_tracks WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sourceTrackId)
        _argIndex++
        val _result: Long?
        if (_stmt.step()) {
          // isNull is checked first because getLong would not tell a stored NULL apart from a real
          // value.
          _result = if (_stmt.isNull(0)) null else _stmt.getLong(0)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds parents whose copy has one of the given source types and an id_at_source equal to one of
   * the path variants. Values are bound as every type in converter text, then every variant. Each
   * matching row is returned, so one parent may appear several times.
   */
  public override suspend fun findFileIdentityCandidates(sourceTypes: List<SourceTypeEntity>, pathVariants: List<String>): List<FilePathIdentityCandidateRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("""
        SELECT parent_track_id AS parentTrackId, id_at_source AS idAtSource
        FROM source_tracks
        WHERE source_type IN (""")
    val _inputSizeSourceTypes134: Int = sourceTypes.size
    appendPlaceholders(_stringBuilder, _inputSizeSourceTypes134)
    _stringBuilder.append(""")
          AND id_at_source IN (""")
    val _inputSizePathVariants179: Int = pathVariants.size
    appendPlaceholders(_stringBuilder, _inputSizePathVariants179)
    _stringBuilder.append(""")
    """)
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item in sourceTypes) {
          _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(_item))
          _argIndex++
        }
        for (_item in pathVariants) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Columns are found by their AS aliases, not by the table's column names, so renaming an
        // alias in the SQL means changing these lookups too.
        val _columnIndexOfParentTrackId: Int = getColumnIndexOrThrow(_stmt, "parentTrackId")
        val _columnIndexOfIdAtSource: Int = getColumnIndexOrThrow(_stmt, "idAtSource")
        val _result: MutableList<FilePathIdentityCandidateRow> = mutableListOf()
        while (_stmt.step()) {
          val _tmpParentTrackId: Long = _stmt.getLong(_columnIndexOfParentTrackId)
          val _tmpIdAtSource: String = _stmt.getText(_columnIndexOfIdAtSource)
          val _item: FilePathIdentityCandidateRow = FilePathIdentityCandidateRow(parentTrackId = _tmpParentTrackId, idAtSource = _tmpIdAtSource)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Works like findFileIdentityCandidates but with one exact id_at_source, bound after the
   * expanded type list.
   */
  public override suspend fun findCatalogIdentityCandidates(sourceTypes: List<SourceTypeEntity>, idAtSource: String): List<CatalogIdentityCandidateRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("""
        SELECT parent_track_id AS parentTrackId, id_at_source AS idAtSource
        FROM source_tracks
        WHERE source_type IN (""")
    val _inputSizeSourceTypes134: Int = sourceTypes.size
    appendPlaceholders(_stringBuilder, _inputSizeSourceTypes134)
    _stringBuilder.append(""")
          AND id_at_source = """)
    _stringBuilder.append("?")
    _stringBuilder.append("""
    """)
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item in sourceTypes) {
          _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(_item))
          _argIndex++
        }
        _stmt.bindText(_argIndex, idAtSource)
        _argIndex++
        val _columnIndexOfParentTrackId: Int = getColumnIndexOrThrow(_stmt, "parentTrackId")
        val _columnIndexOfIdAtSource: Int = getColumnIndexOrThrow(_stmt, "idAtSource")
        val _result: MutableList<CatalogIdentityCandidateRow> = mutableListOf()
        while (_stmt.step()) {
          val _tmpParentTrackId: Long = _stmt.getLong(_columnIndexOfParentTrackId)
          val _tmpIdAtSource: String = _stmt.getText(_columnIndexOfIdAtSource)
          val _item: CatalogIdentityCandidateRow = CatalogIdentityCandidateRow(parentTrackId = _tmpParentTrackId, idAtSource = _tmpIdAtSource)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the id_at_source of each row in this source instance whose parent track lacks a
   * release date or label, with an empty label counting as missing, paired with its album's id at
   * the same source. album_sources must match on album, source id and source type, and albums with
   * an empty album_id_at_source are skipped.
   */
  public override suspend fun findTracksNeedingAlbumEnrichment(sourceId: Long): List<SourceTrackAlbumMapping> {
    val _sql: String = """
        SELECT st.id_at_source AS idAtSource, als.album_id_at_source AS albumIdAtSource
        FROM source_tracks st
        JOIN tracks t ON st.parent_track_id = t.track_id
        JOIN album_sources als
          ON als.album_id = st.album_id
         AND als.source_id = st.source_id
         AND als.album_source = st.source_type
        WHERE st.source_id = ?
          AND st.album_id IS NOT NULL
          AND als.album_id_at_source != ''
          AND (t.release_date IS NULL OR t.label IS NULL OR t.label = '')
    """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        val _columnIndexOfIdAtSource: Int = getColumnIndexOrThrow(_stmt, "idAtSource")
        val _columnIndexOfAlbumIdAtSource: Int = getColumnIndexOrThrow(_stmt, "albumIdAtSource")
        val _result: MutableList<SourceTrackAlbumMapping> = mutableListOf()
        while (_stmt.step()) {
          val _tmpIdAtSource: String = _stmt.getText(_columnIndexOfIdAtSource)
          val _tmpAlbumIdAtSource: String = _stmt.getText(_columnIndexOfAlbumIdAtSource)
          val _item: SourceTrackAlbumMapping = SourceTrackAlbumMapping(idAtSource = _tmpIdAtSource, albumIdAtSource = _tmpAlbumIdAtSource)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The LEFT JOIN keeps every source row of this type and instance. Each row appears once per
   * matching metadata key, or once with null metaKey and metaValue when none match. An empty
   * metaKeys puts IN () in the ON clause, so every row comes back once with nulls.
   */
  public override suspend fun getMetadataValuesForSource(sourceType: SourceTypeEntity, sourceId: Long, entityType: MetadataEntityType, metaKeys: Collection<String>): List<SourceTrackMetadataRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("""
        SELECT st.id_at_source AS idAtSource, em.meta_key AS metaKey, em.meta_value AS metaValue
        FROM source_tracks st
        LEFT JOIN entity_metadata em
          ON em.entity_id = st.id_at_source
         AND em.entity_type = """)
    _stringBuilder.append("?")
    _stringBuilder.append("""
         AND em.source = st.source_type
         AND em.source_id = st.source_id
         AND em.meta_key IN (""")
    val _inputSizeMetaKeys361: Int = metaKeys.size
    appendPlaceholders(_stringBuilder, _inputSizeMetaKeys361)
    _stringBuilder.append(""")
        WHERE st.source_type = """)
    _stringBuilder.append("?")
    _stringBuilder.append("""
          AND st.source_id = """)
    _stringBuilder.append("?")
    _stringBuilder.append("""
    """)
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind order follows the text: the entity type inside the ON clause, then each meta key,
        // then the source type and source id of the WHERE.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromMetadataEntityTypeToString(entityType))
        _argIndex++
        for (_item in metaKeys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(sourceType))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        val _columnIndexOfIdAtSource: Int = getColumnIndexOrThrow(_stmt, "idAtSource")
        // metaKey and metaValue are looked up leniently and read as nullable because the LEFT JOIN
        // can leave them NULL, while idAtSource is required.
        val _columnIndexOfMetaKey: Int = getColumnIndex(_stmt, "metaKey")
        val _columnIndexOfMetaValue: Int = getColumnIndex(_stmt, "metaValue")
        val _result: MutableList<SourceTrackMetadataRow> = mutableListOf()
        while (_stmt.step()) {
          val _tmpIdAtSource: String = _stmt.getText(_columnIndexOfIdAtSource)
          val _tmpMetaKey: String? = if (_columnIndexOfMetaKey == -1) null else if (_stmt.isNull(_columnIndexOfMetaKey)) null else _stmt.getText(_columnIndexOfMetaKey)
          val _tmpMetaValue: String? = if (_columnIndexOfMetaValue == -1) null else if (_stmt.isNull(_columnIndexOfMetaValue)) null else _stmt.getText(_columnIndexOfMetaValue)
          val _item: SourceTrackMetadataRow = SourceTrackMetadataRow(idAtSource = _tmpIdAtSource, metaKey = _tmpMetaKey, metaValue = _tmpMetaValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both lists are empty: no type converter has to be supplied from outside, since __converters is
   * created in its own initialiser.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
