package com.velnoro.app.domain.capture

/**
 * 대기 중인 캡처 공유를 보관하는 큐.
 */
interface CaptureQueue {
    /** 항목을 큐에 넣는다. */
    suspend fun enqueue(item: PendingCaptureShare)

    /** 대기 중인 항목 전체. */
    suspend fun pending(): List<PendingCaptureShare>

    /** 대기 중인 항목의 id 집합. */
    suspend fun pendingIds(): Set<String>
}
