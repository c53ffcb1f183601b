package com.velnoro.app.domain.capture

/**
 * 캡처 슬라이드 목록으로 캐러셀 HTML(<img>/<video> 나열)을 만든다.
 */
object CaptureHints {
    data class SlideRef(val index: Int, val imageRef: String?, val videoRef: String?)

    /**
     * 이미지/영상이 모두 없는 슬라이드는 빼고 index 순으로 정렬한 캐러셀 HTML.
     * 남는 슬라이드가 없으면 빈 문자열.
     */
    fun buildCarouselHtml(slides: List<SlideRef>): String {
        /**
         * Blank refs count as missing, so whitespace-only slides are dropped before sorting.
         */
        val sorted = slides
            .filter { !it.imageRef.isNullOrBlank() || !it.videoRef.isNullOrBlank() }
            .sortedBy { it.index }
        if (sorted.isEmpty()) return ""

        return buildString {
            appendLine("<!-- tangle-capture-carousel -->")
            appendLine("<div class=\"post-image\">")
            appendLine("<div class=\"carousel\">")
            sorted.forEach { slide ->
                // 속성 값이 따옴표 밖으로 새지 않도록 큰따옴표를 이스케이프한다
                val image = slide.imageRef?.trim().orEmpty().replace("\"", "&quot;")
                val video = slide.videoRef?.trim().orEmpty().replace("\"", "&quot;")
                // Video takes precedence. A slide with both refs becomes one <video> element with
                // the image as its poster, not a separate <img>.
                if (video.isNotEmpty()) {
                    append("<video")
                    if (image.isNotEmpty()) append(" poster=\"$image\"")
                    appendLine(">")
                    appendLine("<source src=\"$video\" type=\"video/mp4\"/>")
                    appendLine("</video>")
                } else if (image.isNotEmpty()) {
                    appendLine("<img src=\"$image\"/>")
                }
            }
            appendLine("</div>")
            appendLine("</div>")
        }
    }

    /**
     * baseHtml 뒤에 캐러셀 HTML을 덧붙인다. 이미 캐러셀 마커가 있으면 baseHtml을 그대로 두고,
     * baseHtml이 비어 있으면 새 HTML 문서로 감싼다.
     */
    fun embedCarousel(baseHtml: String?, slides: List<SlideRef>): String? {
        val carousel = buildCarouselHtml(slides)
        // With no usable slides, baseHtml comes back unchanged, including null.
        if (carousel.isEmpty()) return baseHtml

        val html = baseHtml?.trim().orEmpty()
        // The marker comment written by buildCarouselHtml is searched for here, so embedding twice
        // adds only one carousel. In that case baseHtml is returned untrimmed.
        if (html.contains("tangle-capture-carousel")) return baseHtml

        if (html.isEmpty()) return "<html><body>\n$carousel</body></html>"
        return "$html\n$carousel"
    }
}
