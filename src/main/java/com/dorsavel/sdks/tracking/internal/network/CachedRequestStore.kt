/*
 * Persists outgoing requests as rows in a Room database and moves each row between pending and
 * processing states. enqueue inserts a pending row and then prunes under a mutex, by age first,
 * then by row count, then by on-disk size. A sender claims a batch with claimBatch and afterwards
 * calls delete, release or markRetryableFailure on the claimed ids. recoverStaleProcessing turns
 * rows left in processing back to pending.
 */
package com.dorsavel.sdks.tracking.internal.network

import android.content.Context
import android.database.Cursor
import androidx.sqlite.db.SimpleSQLiteQuery
import com.dorsavel.sdks.tracking.internal.SDKLogger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.max

/**
 * High-level repository for cached request persistence backed by Room.
 *
 * Provides:
 * - Durable enqueue
 * - Crash-safe claiming (PENDING -> PROCESSING) and recovery of stale claims
 * - Pruning by age, row cap, and best-effort DB size cap
 */
class CachedRequestStore(
    context: Context,

    private val maxDbBytes: Long = 100L * 1024L * 1024L,

    private val maxRows: Int = 10_000,

    private val maxAgeMs: Long = 3L * 24L * 60L * 60L * 1000L,

    private val processingStaleMs: Long = 30L * 60L * 1000L,

    private val maxSinglePayloadBytes: Int = 1024 * 1024
) {

    private val db = CachedRequestDatabase.getInstance(context)

    private val dao = db.cachedRequestDao()

    /**
     * Serializes prune passes so concurrent enqueues cannot count rows and delete the oldest at
     * the same time.
     */
    private val pruneMutex = Mutex()

    suspend fun enqueue(req: CachedRequest) {
        // The check is strictly greater than, so a payload of exactly maxSinglePayloadBytes (1 MiB
        // by default) is still stored.
        if (req.jsonData.size > maxSinglePayloadBytes) {
            SDKLogger.w(
                "CachedRequestStore",
                "Dropping cached request exceeding payload cap: size=${req.jsonData.size} route=${req.route}"
            )
            return
        }

        // The same timestamp becomes the row's createdAtMs and the prune cutoff base, so with a
        // positive maxAgeMs the new row always survives the age cap.
        val now = System.currentTimeMillis()
        dao.insert(
            CachedRequestEntity(
                method = req.method,
                route = req.route,
                payload = req.jsonData,
                isCompressed = req.isCompressed,
                retryCount = req.retryCount,
                createdAtMs = now,
                state = CachedRequestState.Pending.dbValue,
                lockedAtMs = null
            )
        )
        // Pruning runs after the insert, so the row cap counts the new row too.
        pruneIfNeeded(nowMs = now)
    }

    /**
     * Rows already claimed for processing also count, so this stays true while a batch is in
     * flight.
     */
    suspend fun hasAny(): Boolean {
        return dao.countPendingOrProcessing(
            pending = CachedRequestState.Pending.dbValue,
            processing = CachedRequestState.Processing.dbValue
        ) > 0
    }

    suspend fun clearAll() {
        db.clearAllTables()
    }

    suspend fun recoverStaleProcessing(nowMs: Long = System.currentTimeMillis()): Int {
        // With the 30-minute default and nowMs = 3,600,000, olderThanMs is 1,800,000.
        val olderThanMs = nowMs - processingStaleMs
        return dao.recoverStaleProcessing(
            pending = CachedRequestState.Pending.dbValue,
            processing = CachedRequestState.Processing.dbValue,
            olderThanMs = olderThanMs
        )
    }

    internal suspend fun claimBatch(limit: Int, nowMs: Long = System.currentTimeMillis()): List<CachedRequestEntity> {
        return dao.claimOldestPendingBatch(limit = limit, nowMs = nowMs)
    }

    suspend fun release(ids: List<Long>) {
        // An empty list returns early without calling the DAO.
        if (ids.isEmpty()) return
        dao.releaseToPending(
            ids = ids,
            pending = CachedRequestState.Pending.dbValue,
            processing = CachedRequestState.Processing.dbValue
        )
    }

    suspend fun delete(ids: List<Long>) {
        if (ids.isEmpty()) return
        dao.deleteByIds(ids)
    }

    /**
     * The row goes back to pending and takes the caller's retry count, which this method does not
     * increment.
     */
    suspend fun markRetryableFailure(id: Long, newRetryCount: Int) {
        dao.markRetryableFailure(
            id = id,
            pending = CachedRequestState.Pending.dbValue,
            retryCount = newRetryCount
        )
    }

    private suspend fun pruneIfNeeded(nowMs: Long) {
        pruneMutex.withLock {
            // Age cap
            val cutoff = nowMs - maxAgeMs
            val deletedByAge = dao.deleteOlderThan(cutoff)
            if (deletedByAge > 0) {
                SDKLogger.i("CachedRequestStore", "Pruned $deletedByAge cached requests by age.")
            }

            // Row cap
            val count = dao.countAll().toInt()
            if (count > maxRows) {
                // For example, 10,005 rows with the default cap of 10,000 gives toDelete = 5, and
                // the oldest five are removed.
                val toDelete = count - maxRows
                val deleted = dao.deleteOldest(toDelete)
                SDKLogger.w("CachedRequestStore", "Pruned $deleted cached requests to enforce maxRows=$maxRows.")
            }

            // DB size cap (best-effort).
            enforceMaxDbBytes()
        }
    }

    private fun queryDbSizeBytes(): Long {
        val sqliteDb = db.openHelper.readableDatabase

        fun pragmaLong(sql: String): Long {
            sqliteDb.query(SimpleSQLiteQuery(sql)).use { c: Cursor ->
                if (c.moveToFirst()) {
                    return c.getLong(0)
                }
            }
            return 0L
        }

        val pageSize = pragmaLong("PRAGMA page_size")
        val pageCount = pragmaLong("PRAGMA page_count")
        // With 4,096-byte pages and 30,000 pages the size is 122,880,000 bytes, which is above the
        // 104,857,600-byte default.
        return pageSize * pageCount
    }

    private suspend fun enforceMaxDbBytes() {
        var size = queryDbSizeBytes()

        if (size <= maxDbBytes) return

        // Pruning continues down to 90% of the cap, 94,371,840 bytes by default, so the next
        // enqueue is not immediately over the cap again.
        val target = max(0L, (maxDbBytes * 9) / 10)
        SDKLogger.w("CachedRequestStore", "DB size $size exceeds cap $maxDbBytes; pruning oldest cached requests.")

        var rounds = 0
        // A pass deletes at most 50 × 200 = 10,000 rows. It stops early once a delete removes
        // nothing.
        while (size > target && rounds < 50) {
            val deleted = dao.deleteOldest(200)
            if (deleted <= 0) break
            rounds++

            size = queryDbSizeBytes()
        }

        // Best-effort: compact WAL to help reclaim disk.
        try {
            // Any failure here is swallowed, so enqueue cannot throw from the checkpoint step.
            val sqliteDb = db.openHelper.writableDatabase
            // Ignore output.
            sqliteDb.query(SimpleSQLiteQuery("PRAGMA wal_checkpoint(TRUNCATE)")).close()
        } catch (_: Throwable) {
        }
    }
}
