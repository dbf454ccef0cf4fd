/*
 * Holds one raw navigation message as a serializable value whose equals and hashCode take the
 * payload bytes into account, so messages can be compared and hashed by content.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import kotlinx.serialization.Serializable

/**
 * One raw GNSS navigation message. Equality and hash compare the bytes of [data], not the array
 * reference, so a repeated message is recognised as a duplicate.
 */
@Serializable
internal data class GnssNavigationMessage(
    val timestamp: Long,
    val wallClockTimestamp: Double,
    val type: Int,
    val svid: Int,
    val status: Int,
    val messageId: Int,
    val submessageId: Int,
    val data: ByteArray,
) {
    override fun equals(other: Any?): Boolean =
        other is GnssNavigationMessage && timestamp == other.timestamp &&
            wallClockTimestamp == other.wallClockTimestamp && type == other.type &&
            svid == other.svid && status == other.status && messageId == other.messageId &&
            submessageId == other.submessageId && data.contentEquals(other.data)

    /**
     * The seven scalar fields hash as a list, then the payload's content hash is mixed in;
     * messages equal under equals therefore hash alike.
     */
    override fun hashCode(): Int =
        listOf(timestamp, wallClockTimestamp, type, svid, status, messageId, submessageId)
            .hashCode() * 31 + data.contentHashCode()
}
