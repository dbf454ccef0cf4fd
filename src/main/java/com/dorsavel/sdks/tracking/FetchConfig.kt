/*
 * Suspends while ConfigManager fetches configuration; returns nothing itself.
 */
package com.dorsavel.sdks.tracking

import com.dorsavel.sdks.tracking.internal.ConfigManager

internal suspend fun fetchConfig() {
    ConfigManager.fetch()
}
