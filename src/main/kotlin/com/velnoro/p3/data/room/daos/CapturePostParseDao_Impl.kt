package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.CapturePostParseEntity
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room3.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CapturePostParseDao_Impl(
  private val db: RoomDatabase,
) : CapturePostParseDao {
  private val insertAdapterOfCapturePostParseEntity: EntityInsertAdapter<CapturePostParseEntity> =
      object : EntityInsertAdapter<CapturePostParseEntity>() {
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `capture_post_parses` (`post_id`,`parse_status`,`parse_error_code`,`author_handle`,`caption_snippet`,`preview_image_key`,`fingerprint`,`slide_count`,`updated_at_ms`) VALUES (?,?,?,?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: CapturePostParseEntity) {
          statement.bindText(1, entity.postId)
          statement.bindText(2, entity.parseStatus)
          val _tmpParseErrorCode: String? = entity.parseErrorCode
          if (_tmpParseErrorCode == null) {
            statement.bindNull(3)
          } else {
            statement.bindText(3, _tmpParseErrorCode)
          }
          val _tmpAuthorHandle: String? = entity.authorHandle
          if (_tmpAuthorHandle == null) {
            statement.bindNull(4)
          } else {
            statement.bindText(4, _tmpAuthorHandle)
          }
          val _tmpCaptionSnippet: String? = entity.captionSnippet
          if (_tmpCaptionSnippet == null) {
            statement.bindNull(5)
          } else {
            statement.bindText(5, _tmpCaptionSnippet)
          }
          val _tmpPreviewImageKey: String? = entity.previewImageKey
          if (_tmpPreviewImageKey == null) {
            statement.bindNull(6)
          } else {
            statement.bindText(6, _tmpPreviewImageKey)
          }
          val _tmpFingerprint: String? = entity.fingerprint
          if (_tmpFingerprint == null) {
            statement.bindNull(7)
          } else {
            statement.bindText(7, _tmpFingerprint)
          }
          val _tmpSlideCount: Int? = entity.slideCount
          if (_tmpSlideCount == null) {
            statement.bindNull(8)
          } else {
            statement.bindLong(8, _tmpSlideCount.toLong())
          }
          statement.bindLong(9, entity.updatedAtMs)
        }
      }

  public override suspend fun upsert(item: CapturePostParseEntity): Unit = performSuspending(db,
      false, true) { _connection ->
    insertAdapterOfCapturePostParseEntity.insert(_connection, item)
  }

  public override suspend fun getByPostId(postId: String): CapturePostParseEntity? {
    val _sql: String = "SELECT * FROM capture_post_parses WHERE post_id = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, postId)
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "post_id")
        val _columnIndexOfParseStatus: Int = getColumnIndexOrThrow(_stmt, "parse_status")
        val _columnIndexOfParseErrorCode: Int = getColumnIndexOrThrow(_stmt, "parse_error_code")
        val _columnIndexOfAuthorHandle: Int = getColumnIndexOrThrow(_stmt, "author_handle")
        val _columnIndexOfCaptionSnippet: Int = getColumnIndexOrThrow(_stmt, "caption_snippet")
        val _columnIndexOfPreviewImageKey: Int = getColumnIndexOrThrow(_stmt, "preview_image_key")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfSlideCount: Int = getColumnIndexOrThrow(_stmt, "slide_count")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: CapturePostParseEntity? = if (_stmt.step()) {
          val _tmpPostId: String
          _tmpPostId = _stmt.getText(_columnIndexOfPostId)
          val _tmpParseStatus: String
          _tmpParseStatus = _stmt.getText(_columnIndexOfParseStatus)
          val _tmpParseErrorCode: String?
          if (_stmt.isNull(_columnIndexOfParseErrorCode)) {
            _tmpParseErrorCode = null
          } else {
            _tmpParseErrorCode = _stmt.getText(_columnIndexOfParseErrorCode)
          }
          val _tmpAuthorHandle: String?
          if (_stmt.isNull(_columnIndexOfAuthorHandle)) {
            _tmpAuthorHandle = null
          } else {
            _tmpAuthorHandle = _stmt.getText(_columnIndexOfAuthorHandle)
          }
          val _tmpCaptionSnippet: String?
          if (_stmt.isNull(_columnIndexOfCaptionSnippet)) {
            _tmpCaptionSnippet = null
          } else {
            _tmpCaptionSnippet = _stmt.getText(_columnIndexOfCaptionSnippet)
          }
          val _tmpPreviewImageKey: String?
          if (_stmt.isNull(_columnIndexOfPreviewImageKey)) {
            _tmpPreviewImageKey = null
          } else {
            _tmpPreviewImageKey = _stmt.getText(_columnIndexOfPreviewImageKey)
          }
          val _tmpFingerprint: String?
          if (_stmt.isNull(_columnIndexOfFingerprint)) {
            _tmpFingerprint = null
          } else {
            _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          }
          val _tmpSlideCount: Int?
          if (_stmt.isNull(_columnIndexOfSlideCount)) {
            _tmpSlideCount = null
          } else {
            _tmpSlideCount = _stmt.getLong(_columnIndexOfSlideCount).toInt()
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          CapturePostParseEntity(
            postId = _tmpPostId,
            parseStatus = _tmpParseStatus,
            parseErrorCode = _tmpParseErrorCode,
            authorHandle = _tmpAuthorHandle,
            captionSnippet = _tmpCaptionSnippet,
            previewImageKey = _tmpPreviewImageKey,
            fingerprint = _tmpFingerprint,
            slideCount = _tmpSlideCount,
            updatedAtMs = _tmpUpdatedAtMs,
          )
        } else {
          null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAll(): Flow<List<CapturePostParseEntity>> {
    val _sql: String = "SELECT * FROM capture_post_parses"
    return createFlow(db, false, arrayOf("capture_post_parses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "post_id")
        val _columnIndexOfParseStatus: Int = getColumnIndexOrThrow(_stmt, "parse_status")
        val _columnIndexOfParseErrorCode: Int = getColumnIndexOrThrow(_stmt, "parse_error_code")
        val _columnIndexOfAuthorHandle: Int = getColumnIndexOrThrow(_stmt, "author_handle")
        val _columnIndexOfCaptionSnippet: Int = getColumnIndexOrThrow(_stmt, "caption_snippet")
        val _columnIndexOfPreviewImageKey: Int = getColumnIndexOrThrow(_stmt, "preview_image_key")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfSlideCount: Int = getColumnIndexOrThrow(_stmt, "slide_count")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: MutableList<CapturePostParseEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CapturePostParseEntity
          val _tmpPostId: String
          _tmpPostId = _stmt.getText(_columnIndexOfPostId)
          val _tmpParseStatus: String
          _tmpParseStatus = _stmt.getText(_columnIndexOfParseStatus)
          val _tmpParseErrorCode: String?
          if (_stmt.isNull(_columnIndexOfParseErrorCode)) {
            _tmpParseErrorCode = null
          } else {
            _tmpParseErrorCode = _stmt.getText(_columnIndexOfParseErrorCode)
          }
          val _tmpAuthorHandle: String?
          if (_stmt.isNull(_columnIndexOfAuthorHandle)) {
            _tmpAuthorHandle = null
          } else {
            _tmpAuthorHandle = _stmt.getText(_columnIndexOfAuthorHandle)
          }
          val _tmpCaptionSnippet: String?
          if (_stmt.isNull(_columnIndexOfCaptionSnippet)) {
            _tmpCaptionSnippet = null
          } else {
            _tmpCaptionSnippet = _stmt.getText(_columnIndexOfCaptionSnippet)
          }
          val _tmpPreviewImageKey: String?
          if (_stmt.isNull(_columnIndexOfPreviewImageKey)) {
            _tmpPreviewImageKey = null
          } else {
            _tmpPreviewImageKey = _stmt.getText(_columnIndexOfPreviewImageKey)
          }
          val _tmpFingerprint: String?
          if (_stmt.isNull(_columnIndexOfFingerprint)) {
            _tmpFingerprint = null
          } else {
            _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          }
          val _tmpSlideCount: Int?
          if (_stmt.isNull(_columnIndexOfSlideCount)) {
            _tmpSlideCount = null
          } else {
            _tmpSlideCount = _stmt.getLong(_columnIndexOfSlideCount).toInt()
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = CapturePostParseEntity(
            postId = _tmpPostId,
            parseStatus = _tmpParseStatus,
            parseErrorCode = _tmpParseErrorCode,
            authorHandle = _tmpAuthorHandle,
            captionSnippet = _tmpCaptionSnippet,
            previewImageKey = _tmpPreviewImageKey,
            fingerprint = _tmpFingerprint,
            slideCount = _tmpSlideCount,
            updatedAtMs = _tmpUpdatedAtMs,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByPostId(postId: String) {
    val _sql: String = "DELETE FROM capture_post_parses WHERE post_id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, postId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
