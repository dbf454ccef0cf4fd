/*
 * Formats one byte as two uppercase hex digits, for example 10 gives 0A and -1 gives FF.
 */
package com.dorsavel.sdks.tracking.internal.network

private val byteToHex: (Byte) -> CharSequence = { "%02X".format(it) }
