/*
 * Checks that MapTheme.from turns CSS color strings for background, border and icon into Android
 * color ints. It returns null when the background does not parse and uses FALLBACK's border or
 * icon when either of those does not.
 */
package com.dorsavel.sdks.tracking

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapThemeTest {
    @Test fun buildsThemeFromCssColors() {
        val theme = MapTheme.from("rgba(10, 20, 30, 0.5)", "#fa0", "rgb(1 2 3 / 1)")!!
        // Alpha 0.5 becomes 128 of 255 (0.5 × 255 = 127.5, rounded up).
        assertEquals(Color.argb(128, 10, 20, 30), theme.background)
        // The #fa0 shorthand doubles each digit to ff, aa and 00.
        assertEquals(Color.rgb(0xff, 0xaa, 0x00), theme.border)
        assertEquals(Color.rgb(1, 2, 3), theme.icon)
    }

    @Test fun badBackgroundGivesNullWhileBadBorderOrIconFallsBack() {
        assertNull(MapTheme.from("not-a-color", "#000000", "#ffffff"))
        // The eight-digit hex border and the one-component rgb icon are both rejected here.
        val theme = MapTheme.from("#102030", "#12345678", "rgb(1)")!!
        assertEquals(Color.rgb(0x10, 0x20, 0x30), theme.background)
        assertEquals(MapTheme.FALLBACK.border, theme.border)
        assertEquals(MapTheme.FALLBACK.icon, theme.icon)
    }
}
