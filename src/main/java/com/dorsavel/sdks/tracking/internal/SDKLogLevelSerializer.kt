/*
 * Turns an SDKLogLevel into a plain integer taken from its priority, and turns integers back into
 * levels, so a serialized log entry carries its level as a number.
 */
package com.dorsavel.sdks.tracking.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object SDKLogLevelSerializer : KSerializer<SDKLogLevel> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("SDKLogLevel", PrimitiveKind.INT)
    
    override fun serialize(encoder: Encoder, value: SDKLogLevel) {
        encoder.encodeInt(value.priority)
    }
    
    override fun deserialize(decoder: Decoder): SDKLogLevel {
        // Any integer outside 0 to 4, such as -1 or 7, decodes as WARNING rather than throwing.
        return when (decoder.decodeInt()) {
            0 -> SDKLogLevel.DEBUG
            1 -> SDKLogLevel.INFO
            2 -> SDKLogLevel.WARNING
            3 -> SDKLogLevel.ERROR
            4 -> SDKLogLevel.CRITICAL
            else -> SDKLogLevel.WARNING
        }
    }
}
