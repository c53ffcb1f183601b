/*
 * Copies a stored inbox row field by field into an EntityRecord, including its server sequence
 * number, with no conversion or validation.
 */
package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.EntityRecord
import com.velnoro.p3.data.room.entities.SyncInboxEntity

object EntityRecordMapper {
fun toEntityRecord(entity: SyncInboxEntity): EntityRecord {
  return EntityRecord(
    entityType = entity.entityType,
    entityKey = entity.entityKey,
    payloadJson = entity.payloadJson,
    deleted = entity.deleted,
    updatedAtMs = entity.updatedAtMs,
    writerDeviceId = entity.writerDeviceId,
    serverSeq = entity.serverSeq
  )
}
}
