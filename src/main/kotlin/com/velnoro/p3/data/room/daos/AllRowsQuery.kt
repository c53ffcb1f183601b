/*
 * Turns the rows returned by a caller-supplied query into a list of SyncInboxEntity objects. The
 * statement is prepared, each column position is looked up by name once, and every cursor step
 * then becomes one entity in the order the query returns them. The statement is closed whether
 * reading succeeds or throws, and each call owns its own statement, so nothing is shared between
 * calls.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

import com.velnoro.p3.data.room.entities.SyncInboxEntity

/**
 * Runs [sql] and maps every returned `sync_inbox` row to a [SyncInboxEntity].
 */
internal suspend fun allRows(
  connection: SQLiteConnection,
  sql: String,
): List<SyncInboxEntity> {
  val statement = connection.prepare(sql)
  return try {
    // Positions are resolved by name, so the query may select the columns in any order. If a named
    // column is missing from the result, this lookup throws before any row is read, and the
    // finally block still closes the statement.
    val columnServerSeq = getColumnIndexOrThrow(statement, "server_seq")
    val columnEntityType = getColumnIndexOrThrow(statement, "entity_type")
    val columnEntityKey = getColumnIndexOrThrow(statement, "entity_key")
    val columnPayloadJson = getColumnIndexOrThrow(statement, "payload_json")
    val columnDeleted = getColumnIndexOrThrow(statement, "deleted")
    val columnUpdatedAtMs = getColumnIndexOrThrow(statement, "updated_at_ms")
    val columnWriterDeviceId = getColumnIndexOrThrow(statement, "writer_device_id")
    val columnReceivedAtMs = getColumnIndexOrThrow(statement, "received_at_ms")
    val columnBlockedOnType = getColumnIndexOrThrow(statement, "blocked_on_type")
    val columnBlockedOnKey = getColumnIndexOrThrow(statement, "blocked_on_key")
    val columnAttemptCount = getColumnIndexOrThrow(statement, "attempt_count")
    val columnFirstDeferredAtMs = getColumnIndexOrThrow(statement, "first_deferred_at_ms")
    buildList {
      // Each step advances one row and returns false after the last row, so an empty result gives
      // an empty list.
      while (statement.step()) {
        add(
          SyncInboxEntity(
            serverSeq = statement.getLong(columnServerSeq),
            entityType = statement.getText(columnEntityType),
            entityKey = statement.getText(columnEntityKey),
            payloadJson = statement.getText(columnPayloadJson),
            deleted = statement.getLong(columnDeleted).toInt() != 0,
            updatedAtMs = statement.getLong(columnUpdatedAtMs),
            writerDeviceId = statement.getText(columnWriterDeviceId),
            receivedAtMs = statement.getLong(columnReceivedAtMs),
            blockedOnType = if (statement.isNull(columnBlockedOnType)) null else statement.getText(columnBlockedOnType),
            blockedOnKey = if (statement.isNull(columnBlockedOnKey)) null else statement.getText(columnBlockedOnKey),
            attemptCount = statement.getLong(columnAttemptCount).toInt(),
            firstDeferredAtMs = statement.getLong(columnFirstDeferredAtMs),
          ),
        )
      }
    }
  } finally {
    // This runs in finally so the prepared statement is released on every exit path, including a
    // thrown lookup or read.
    statement.close()
  }
}
