/*
 * Holds two process-wide volatile fields that any thread can read or set without locking: the CSV
 * switch and the folder of the latest CSV session.
 */
package com.dorsavel.sdks.tracking

import java.io.File

/**
 * While [enabled] is true, a session's streams and events are written to CSV files instead of
 * being uploaded, one folder per upload-timer window. Off by default.
 */
object CSVMode {
    @Volatile var enabled: Boolean = false

    /** Folder of the current or last finished CSV session; null when none (or after a reset). */
    @Volatile var lastSessionDirectory: File? = null
}
