/*
 * Runs a select for LibraryFolderDao_Impl on a given connection, binding a source type (as text)
 * and a source id as the first two parameters, and maps each row to a LibraryFolderEntity. Column
 * positions are resolved by name once before stepping, and getColumnIndexOrThrow makes any absent
 * column fail before a row is read. Timestamp columns pass through the DAO's converters and must
 * produce a non-null Instant; otherwise the whole call throws IllegalStateException. The statement
 * is closed on every path.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.LibraryFolderEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.time.Instant

    internal class ObserveForSourceBlock(
        private val sql: String,
        private val dao: LibraryFolderDao_Impl,
        private val sourceType: SourceTypeEntity,
        private val sourceId: Long
    ) {
        suspend operator fun invoke(_connection: SQLiteConnection): List<LibraryFolderEntity> {
            val _stmt: SQLiteStatement = _connection.prepare(sql)
            try {
                var _argIndex: Int = 1
                // The enum is stored as text, so it is bound through the same converter whose
                // inverse decodes source_type below.
                val _tmp: String = dao.__converters.fromSourceEnumToString(sourceType)
                _stmt.bindText(_argIndex, _tmp)
                _argIndex++
                _stmt.bindLong(_argIndex, sourceId)
                // Each column index is looked up once and reused for every row; a result lacking
                // any of these ten names throws here.
                val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
                val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
                val _columnIndexOfFolderIdAtSource: Int = getColumnIndexOrThrow(_stmt,
                        "folder_id_at_source")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfParentFolderIdAtSource: Int = getColumnIndexOrThrow(_stmt,
                        "parent_folder_id_at_source")
                val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
                val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
                val _result: MutableList<LibraryFolderEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: LibraryFolderEntity
                    val _tmpSourceType: SourceTypeEntity
                    // Converts the stored text back to the enum, mirroring the bound parameter.
                    _tmpSourceType = dao.__converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfSourceType))
                    val _tmpSourceId: Long
                    _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
                    val _tmpFolderIdAtSource: String
                    _tmpFolderIdAtSource = _stmt.getText(_columnIndexOfFolderIdAtSource)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpParentFolderIdAtSource: String?
                    if (_stmt.isNull(_columnIndexOfParentFolderIdAtSource)) {
                        _tmpParentFolderIdAtSource = null
                    } else {
                        _tmpParentFolderIdAtSource = _stmt.getText(_columnIndexOfParentFolderIdAtSource)
                    }
                    val _tmpPosition: Int
                    // The integer position is read as Long and narrowed to Int.
                    _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
                    val _tmpKind: String
                    _tmpKind = _stmt.getText(_columnIndexOfKind)
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpCreatedAt: Instant
                    // A NULL created_at is passed as null to fromLongToInstant, and the check
                    // below decides whether the row is usable.
                    val _tmpCreatedAt_1: Long?
                    if (_stmt.isNull(_columnIndexOfCreatedAt)) {
                        _tmpCreatedAt_1 = null
                    } else {
                        _tmpCreatedAt_1 = _stmt.getLong(_columnIndexOfCreatedAt)
                    }
                    val _tmp_1: Instant? = dao.__converters.fromLongToInstant(_tmpCreatedAt_1)
                    // created_at is required, so a null Instant stops the mapping with an
                    // exception and no partial list is returned.
                    if (_tmp_1 == null) {
                        throw IllegalStateException("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                    } else {
                        _tmpCreatedAt = _tmp_1
                    }
                    val _tmpUpdatedAt: Instant
                    val _tmpUpdatedAt_1: Long?
                    if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
                        _tmpUpdatedAt_1 = null
                    } else {
                        _tmpUpdatedAt_1 = _stmt.getLong(_columnIndexOfUpdatedAt)
                    }
                    // updated_at follows the same rule as created_at: a null Instant after
                    // conversion throws.
                    val _tmp_2: Instant? = dao.__converters.fromLongToInstant(_tmpUpdatedAt_1)
                    if (_tmp_2 == null) {
                        throw IllegalStateException("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                    } else {
                        _tmpUpdatedAt = _tmp_2
                    }
                    // Arguments are positional and must follow the LibraryFolderEntity constructor
                    // order.
                    _item = LibraryFolderEntity(_tmpSourceType,_tmpSourceId,_tmpFolderIdAtSource,_tmpName,_tmpParentFolderIdAtSource,_tmpPosition,_tmpKind,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt)
                    _result.add(_item)
                }
                // If no rows match the source type and id, the list is empty.
                return _result
            } finally {
                _stmt.close()
            }
        }
    }
