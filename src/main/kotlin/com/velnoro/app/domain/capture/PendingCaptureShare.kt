package com.velnoro.app.domain.capture

/**
 * 아직 처리되지 않은 캡처 공유 — 제출 id와 페이로드.
 */
data class PendingCaptureShare(
    val submissionId: String,
    val payload: CaptureInput,
)
