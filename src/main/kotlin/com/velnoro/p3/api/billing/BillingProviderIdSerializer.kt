/*
 * Writes a BillingProviderId as its wire string and reads one back from either its wire value or
 * its enum name, raising SerializationException for unrecognised text and for FAKE.
 */
package com.velnoro.p3.api.billing

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object BillingProviderIdSerializer : KSerializer<BillingProviderId> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("RestoreProviderId", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: BillingProviderId) {
        encoder.encodeString(value.wire)
    }

    override fun deserialize(decoder: Decoder): BillingProviderId {
        val raw = decoder.decodeString()
        // The raw text is lowercased only for the wire comparison, while the enum name is compared
        // ignoring case.
        val id = BillingProviderId.entries.firstOrNull { id ->
            id.wire == raw.lowercase() || id.name.equals(raw, ignoreCase = true)
        }
            ?: throw SerializationException("unknown provider")
        // FAKE is matched like any other entry but then refused, so it fails with a different
        // message than unknown text.
        if (id == BillingProviderId.FAKE) {
            throw SerializationException("invalid provider")
        }
        return id
    }
}
