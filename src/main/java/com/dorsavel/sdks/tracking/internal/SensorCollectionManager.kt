package com.dorsavel.sdks.tracking.internal

/**
 * Private to this file, so no other file can read it.
 */
private const val MODULE_VERSION = "2.2.3"
