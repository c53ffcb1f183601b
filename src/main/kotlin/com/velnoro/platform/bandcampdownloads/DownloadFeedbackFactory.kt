package com.velnoro.platform.bandcampdownloads

import com.velnoro.p3.domain.feedback.Feedback
import com.velnoro.p3.domain.feedback.FeedbackIcon

object DownloadFeedbackFactory {
    // Stable feedback key for a bandcamp download job.
    fun downloadKey(jobId: String): String = "bandcamp_download:$jobId"

    /**
     * Every update for one job reuses the same key. A percent of 42 gives progress 0.42 and label
     * "42%".
     */
    fun toFeedback(
        jobId: String,
        title: String,
        percent: Int?,
    ): Feedback =
        Feedback(
            id = downloadKey(jobId),
            title = "Downloading from Bandcamp",
            isProcessing = true,
            // A negative percent is treated like null, leaving both the
            // progress and its label unset.
            progress = percent?.takeIf { it >= 0 }?.let { it / 100.0f },
            progressText = percent?.takeIf { it >= 0 }?.let { "$it%" },
            contentText = title,
            icon = FeedbackIcon.TangleBrand,
        )
}
