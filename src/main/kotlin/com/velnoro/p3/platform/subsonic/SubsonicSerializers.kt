/*
 * Three lenient kotlinx.serialization serializers for fields whose JSON shape varies between
 * servers. With a JsonDecoder, each reads the raw JsonElement and normalises it; with any other
 * decoder, each falls back to the plain typed read. Encoding always writes the normalised type.
 */
package com.velnoro.p3.platform.subsonic

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/** Ids come as strings from some servers and as numbers from others; both decode to text. */
object SubsonicIdSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("SubsonicId", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String {
        if (decoder !is JsonDecoder) return decoder.decodeString()
        // A number such as 42 becomes "42"; JSON null, an object or an array decode to an empty
        // string.
        return (decoder.decodeJsonElement() as? JsonPrimitive)?.contentOrNull.orEmpty()
    }

    override fun serialize(encoder: Encoder, value: String) = encoder.encodeString(value)
}

/** Whole seconds; a fractional or quoted number is rounded down, anything else reads as null. */
object SecondsSerializer : KSerializer<Int?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("SubsonicSeconds", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): Int? {
        if (decoder !is JsonDecoder) return decoder.decodeInt()
        val primitive = decoder.decodeJsonElement() as? JsonPrimitive ?: return null
        // For example, 215.9 and "215.9" both give 215, while "abc" and JSON null give null; toInt
        // drops the fraction toward zero.
        return (primitive.doubleOrNull ?: primitive.contentOrNull?.toDoubleOrNull())?.toInt()
    }

    override fun serialize(encoder: Encoder, value: Int?) {
        if (value == null) encoder.encodeNull() else encoder.encodeInt(value)
    }
}

/** A single string or a list of strings; blank entries are dropped. */
object StringListSerializer : KSerializer<List<String>> {
    private val delegate = ListSerializer(String.serializer())
    /**
     * The list descriptor is reused, so the field's schema is still a list of strings.
     */
    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun deserialize(decoder: Decoder): List<String> {
        if (decoder !is JsonDecoder) return delegate.deserialize(decoder)
        // For example, "Rock" gives [Rock], ["Rock", "", null] gives [Rock], and JSON null or an
        // object gives an empty list.
        return when (val element = decoder.decodeJsonElement()) {
            is JsonArray -> element.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            is JsonPrimitive -> listOfNotNull(element.contentOrNull)
            else -> emptyList()
        }.filter { it.isNotBlank() }
    }

    override fun serialize(encoder: Encoder, value: List<String>) = delegate.serialize(encoder, value)
}
