/*
 * Holds a three-color theme as packed ARGB ints and builds one from CSS color strings. from
 * requires a parsable background and takes FALLBACK's border or icon for any other value that
 * fails to parse. parseCssColor tries the functional rgb/rgba form first, then hex, and otherwise
 * returns null.
 */
package com.dorsavel.sdks.tracking

import android.graphics.Color
import kotlin.math.roundToInt

class MapTheme(
    val background: Int,
    val border: Int,
    val icon: Int,
) {
    companion object {
        val FALLBACK: MapTheme = MapTheme(
            background = Color.argb(184, 255, 255, 255),
            border = Color.argb(46, 45, 41, 41),
            icon = Color.BLACK,
        )

        val STREET_VIEW: MapTheme = MapTheme(
            background = Color.argb(102, 0, 0, 0),
            border = Color.argb(51, 255, 255, 255),
            icon = Color.WHITE,
        )

        /**
         * Built from css colors. Returns null if the background fails to parse.
         */
        fun from(bg: String, border: String, icon: String): MapTheme? {
            val background = parseCssColor(bg) ?: return null
            return MapTheme(
                background = background,
                border = parseCssColor(border) ?: FALLBACK.border,
                icon = parseCssColor(icon) ?: FALLBACK.icon,
            )
        }

        /**
         * Parses `rgb()`/`rgba()` and hex color strings into an [Int] color, or null if unparseable.
         */
        fun parseCssColor(raw: String): Int? {
            val value = raw.trim().lowercase()
            val open = value.indexOf('(')
            val close = value.lastIndexOf(')')
            // The functional form is tried only when a '(' comes before the last ')'; otherwise
            // parsing falls through to the hex check.
            if (open != -1 && close > open) {
                val name = value.substring(0, open)
                if (name.endsWith("rgba") || name.endsWith("rgb")) {
                    // Commas, spaces and slashes all split tokens, so "rgba(10, 20, 30, 0.5)" and
                    // "rgb(10 20 30 / 0.5)" both give [10, 20, 30, 0.5]; non-numeric tokens such
                    // as percentages are silently dropped.
                    val parts = value.substring(open + 1, close)
                        .split(',', ' ', '/')
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }
                        .mapNotNull { it.toDoubleOrNull() }
                    if (parts.size < 3) return null
                    // Alpha is a 0–1 fraction scaled to 0–255, so 0.5 gives 127.5, which rounds to
                    // 128; a missing alpha means opaque.
                    val alpha = if (parts.size > 3) parts[3] else 1.0
                    return Color.argb(
                        (alpha * 255).roundToInt().coerceIn(0, 255),
                        parts[0].roundToInt().coerceIn(0, 255),
                        parts[1].roundToInt().coerceIn(0, 255),
                        parts[2].roundToInt().coerceIn(0, 255),
                    )
                }
            }

            if (value.startsWith("#")) {
                var hex = value.substring(1)
                // Three-digit hex doubles each digit, so "#abc" becomes "aabbcc".
                if (hex.length == 3) hex = hex.map { "$it$it" }.joinToString("")
                // Hex colors are always opaque, and eight-digit hex with alpha fails this length
                // check.
                if (hex.length != 6) return null
                val rgb = hex.toLongOrNull(16) ?: return null
                return Color.rgb(
                    ((rgb shr 16) and 0xFF).toInt(),
                    ((rgb shr 8) and 0xFF).toInt(),
                    (rgb and 0xFF).toInt(),
                )
            }

            return null
        }
    }
}
