/*
 * Maps the two queue states to the integer codes stored in the state column. Any unknown code
 * decodes as Pending.
 */
package com.dorsavel.sdks.tracking.internal.network

internal enum class CachedRequestState(val dbValue: Int) {
    Pending(0),
    Processing(1),
    ;

    companion object {
        fun fromDbValue(value: Int): CachedRequestState {
            return when (value) {
                Pending.dbValue -> Pending
                Processing.dbValue -> Processing
                else -> Pending
            }
        }
    }
}
