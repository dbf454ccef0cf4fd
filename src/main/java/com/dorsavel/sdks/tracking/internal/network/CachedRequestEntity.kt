/*
 * Room row for one cached request: method, route, payload bytes with a compression flag, retry
 * count, creation time, state code and optional lock time. The indexes serve the DAO filters:
 * state plus id for claiming, created_at_ms for pruning and locked_at_ms for stale recovery.
 */
package com.dorsavel.sdks.tracking.internal.network

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "cached_requests",
    indices = [
        Index(value = ["state", "id"]),
        Index(value = ["created_at_ms", "id"]),
        Index(value = ["locked_at_ms", "id"]),
    ],
)
internal data class CachedRequestEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val method: String,
    val route: String,
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
    val payload: ByteArray,
    @ColumnInfo(name = "is_compressed")
    val isCompressed: Boolean,
    @ColumnInfo(name = "retry_count")
    val retryCount: Int,
    @ColumnInfo(name = "created_at_ms")
    val createdAtMs: Long,
    val state: Int,
    @ColumnInfo(name = "locked_at_ms")
    val lockedAtMs: Long?,
)
