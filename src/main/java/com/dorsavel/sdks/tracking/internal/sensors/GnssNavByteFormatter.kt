/*
 * Renders one byte as two uppercase hex digits; negative bytes wrap, so -1 gives "FF".
 */
package com.dorsavel.sdks.tracking.internal.sensors

private object GnssNavByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = String.format("%02X", b)
}
