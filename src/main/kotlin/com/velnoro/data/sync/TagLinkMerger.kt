package com.velnoro.data.sync

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Carries a tag link's `leftLinkGroupUuid` over from the stored record into
 * the incoming one.
 */
internal object TagLinkMerger {
    /**
     * When [type] == "tag" and the stored [leftJson] has a `leftLinkGroupUuid`, adds it
     * to [rightJson] unless that already has a `linkGroupUuid` or `leftLinkGroupUuid`.
     * Non-tag types, rows without that value and unparsable JSON return [rightJson] unchanged.
     */
    fun mergeTagLink(type: String, leftJson: String, rightJson: String): String {
        if (type != "tag") return rightJson
        // Parse failures and JSON that is not an object fall back to rightJson unchanged.
        return runCatching {
            val json = JsonConfig.json
            // leftJson is parsed first, so a missing group uuid returns before rightJson is
            // parsed.
            val leftObj = json.parseToJsonElement(leftJson).jsonObject
            val leftGroupUuid = leftObj.stringOrNull("leftLinkGroupUuid")
                ?: return rightJson
            val rightObj = json.parseToJsonElement(rightJson).jsonObject
            // Already carries a link group — nothing to add.
            if (rightObj.stringOrNull("linkGroupUuid") != null) return rightJson
            if (rightObj.stringOrNull("leftLinkGroupUuid") != null) return rightJson
            // Example: left {"leftLinkGroupUuid":"g"} and right {"a":1} give
            // {"a":1,"leftLinkGroupUuid":"g"}.
            val merged = rightObj + ("leftLinkGroupUuid" to JsonPrimitive(leftGroupUuid))
            JsonObject(merged).toString()
        }.getOrElse { rightJson }
    }

    private fun JsonObject.stringOrNull(key: String): String? {
        // Objects and arrays under the key yield null, and an explicit JSON null also counts as
        // absent.
        val el = this[key] as? JsonPrimitive ?: return null
        if (el is JsonNull) return null
        return el.contentOrNull
    }
}
