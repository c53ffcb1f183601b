package com.velnoro.app.domain.capture

/**
 * Instagram 공유 페이로드 라인에서 작성자 핸들, 캡션, 게시일 라벨을 분리한다.
 *
 * 알려진 형태:
 *  A) "N likes, M comments - @handle on Month D, YYYY: \"caption\"."
 *  B) "handle on Month D, YYYY: \"caption\""
 *  C) "name on Instagram: caption"                     (날짜 없음)
 *  D) 순수 캡션 텍스트(접두사 없음)
 */
object CaptionSplitter {
    data class Parsed(
        val authorHandle: String? = null,
        val caption: String? = null,
        val postedOnLabel: String? = null,
    )

    private val LIKES_HEADER = Regex(
        """^[\d,.]+[KMB]?\s+likes?,\s+[\d,.]+[KMB]?\s+comments?\s+-\s+(\S+)(?:\s+on\s+([A-Za-z]+\s+\d{1,2},\s+\d{4}):\s*([\s\S]*))?""",
        RegexOption.IGNORE_CASE,
    )
    // "N likes, M comments -" 접두사만 확인하는 느슨한 형태
    private val LIKES_HEADER_NO_COLON = Regex(
        """^[\d,.]+[KMB]?\s+likes?,\s+[\d,.]+[KMB]?\s+comments?\s+-""",
        RegexOption.IGNORE_CASE,
    )
    // "handle on Month D, YYYY: "caption"" - 좋아요/댓글 헤더가 없는 형태
    private val QUOTED_ON = Regex(
        """^([A-Za-z0-9._]{1,30})\s+on\s+([A-Za-z]+\s+\d{1,2},\s+\d{4}):\s*(["“][\s\S]*)""",
        RegexOption.IGNORE_CASE,
    )
    private val ON_INSTAGRAM = Regex(
        """^(.+?)\s+on Instagram:\s*([\s\S]*)$""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Instagram 메타데이터 라인에서 `(author_handle, caption, posted_on_label)`을 추출.
     * 개별 필드는 파싱할 수 없으면 null.
     */
    fun parse(raw: String?): Parsed {
        val stripped = raw?.trim().orEmpty()
        /**
         * Entities are decoded before matching, so a caption opened by "&quot;" counts as quoted
         * for QUOTED_ON and captionOf.
         */
        val text = unescapeEntities(stripped)
        /**
         * Patterns are tried in order A, B, C and the first match wins, so a line fitting several
         * shapes is parsed by the earlier one.
         */
        if (text.isEmpty()) return Parsed()

        // 패턴 A
        LIKES_HEADER.find(text)?.let { m ->
            return Parsed(
                handleOf(m.groupValues[1]),
                captionOf(m.groupValues[3]),
                m.groupValues[2].trim().takeIf { it.isNotEmpty() },
            )
        }
        // 패턴 B
        QUOTED_ON.find(text)?.let { m ->
            return Parsed(
                handleOf(m.groupValues[1]),
                captionOf(m.groupValues[3]),
                m.groupValues[2].trim().takeIf { it.isNotEmpty() },
            )
        }
        // 패턴 C
        ON_INSTAGRAM.find(text)?.let { m ->
            return Parsed(handleOf(m.groupValues[1]), captionOf(m.groupValues[2]))
        }
        // 패턴 D — 메타데이터 라인으로 보이지 않으면 전체를 캡션으로 쓴다
        return Parsed(caption = if (!isInstagramHeader(text)) text else null)
    }

    /** Author handle and caption text of a share line, as [split] gives them. */
    data class CaptionParts(
        val handle: String? = null,
        val text: String? = null,
    ) {
        companion object {
            fun split(raw: String?): CaptionParts = CaptionSplitter.split(raw)
        }
    }

    /** Splits a share line into its author handle and caption text (see [parse]). */
    fun split(raw: String?): CaptionParts {
        val parsed = parse(raw)
        return CaptionParts(handle = parsed.authorHandle, text = parsed.caption)
    }

    private val MENTION_TOKEN = Regex("""@[A-Za-z0-9._]{1,30}[.,!:;]*""")

    /** A line made of @mentions only, e.g. "@dj @label". */
    fun isMentionOnly(raw: String): Boolean {
        val tokens = unescapeEntities(raw.trim()).split(Regex("""\s+""")).filter { it.isNotEmpty() }
        return tokens.isNotEmpty() && tokens.all { MENTION_TOKEN.matches(it) }
    }

    private val HASHTAG_TOKEN = Regex("""#([A-Za-z0-9._]{2,30})""")

    /** 해시태그를 포함하고, 해시태그를 빼면 단어가 2개 이하만 남는 라인인지 */
    fun isHashtagLine(raw: String): Boolean {
        val text = unescapeEntities(raw.trim())
        if (text.isEmpty() || !HASHTAG_TOKEN.containsMatchIn(text)) return false
        val leftovers = text.replace(HASHTAG_TOKEN, " ").split(Regex("""\s+""")).filter { it.isNotEmpty() }
        // "#sun #sea summer vibes" leaves two words, so it is true. A third word makes it false,
        // and "#a" is too short to count as a tag.
        return leftovers.size <= 2
    }

    /** 이 라인이 Instagram 메타데이터 라인인지 (캡션 아님) */
    fun isInstagramHeader(raw: String): Boolean {
        val text = unescapeEntities(raw.trim())
        if (text.isEmpty()) return false
        // The loose form also flags a header with nothing after the dash, where LIKES_HEADER needs
        // a token.
        return LIKES_HEADER.containsMatchIn(text) || LIKES_HEADER_NO_COLON.containsMatchIn(text)
            || QUOTED_ON.containsMatchIn(text) || ON_INSTAGRAM.containsMatchIn(text)
    }

    fun handleOf(raw: String?): String? {
        val cleaned = raw?.trim().orEmpty().trimStart('@').trim()
        // handle에 공백이 있으면 분할이 잘못된 것
        if (cleaned.isEmpty() || ' ' in cleaned) return null
        // All leading @ are stripped first, so "@@user" becomes "@user".
        return "@$cleaned"
    }

    private fun captionOf(raw: String): String? {
        val text = raw.trim().trimEnd('.')
        // 따옴표로 감싼 캡션이면 앞뒤 따옴표를 벗긴다
        val cleaned = if (text.startsWith('"') || text.startsWith('“')) {
            // Trailing periods are already gone, so "hi". yields hi.
            text.drop(1).trimEnd().trimEnd('"').trimEnd('”').trim()
        } else {
            text
        }
        return cleaned.takeIf { it.isNotEmpty() }
    }

    private val ENTITY_REGEX = Regex("""&(?:#x([0-9a-fA-F]+)|#(\d+)|([a-zA-Z]+));""")
    /**
     * nbsp maps to a plain space so the \s-based patterns treat it as a separator.
     */
    private val NAMED_ENTITIES = mapOf(
        "amp" to '&'.code, "quot" to '"'.code, "apos" to '\''.code,
        "lt" to '<'.code, "gt" to '>'.code, "nbsp" to ' '.code,
    )

    /** 공유 페이로드의 HTML 엔티티("&amp;", "&#39;" …)를 본문용 문자로 디코딩한다. 모르는 엔티티는 그대로 둔다. */
    fun unescapeEntities(text: String): String =
        ENTITY_REGEX.replace(text) { m ->
            val hex = m.groupValues[1]
            val dec = m.groupValues[2]
            val named = m.groupValues[3]
            val codePoint = when {
                // Digits too large for Int give null, so the entity text is kept as written.
                hex.isNotEmpty() -> hex.toIntOrNull(16)
                dec.isNotEmpty() -> dec.toIntOrNull()
                else -> NAMED_ENTITIES[named]
            }
            codePoint?.let(::codePointToString) ?: m.value
        }

    private fun codePointToString(code: Int): String =
        if (code < 0) "" else if (code <= 0xFFFF) code.toChar().toString()
        else {
            // Example: 0x1F600 minus 0x10000 is 0xF600. 0xF600 shr 10 is 0x3D, giving a high
            // surrogate of 0xD83D. 0xF600 and 0x3FF is 0x200, giving a low surrogate of 0xDE00.
            val high = 0xD800 + ((code - 0x10000) shr 10)
            val low = 0xDC00 + ((code - 0x10000) and 0x3FF)
            "${high.toChar()}${low.toChar()}"
        }
}
