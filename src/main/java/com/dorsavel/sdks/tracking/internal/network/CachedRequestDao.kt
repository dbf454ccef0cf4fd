/*
 * Room DAO for a queue of cached requests held in the cached_requests table. Rows move between
 * pending and processing using integer state codes that callers pass in, which must match
 * CachedRequestState.dbValue. A claim picks the oldest pending ids, stamps them processing with a
 * lock time, then reads them back. Rows then leave processing through deleteByIds,
 * releaseToPending, markRetryableFailure or recoverStaleProcessing. deleteOlderThan and
 * deleteOldest prune by creation time or by count.
 */
package com.dorsavel.sdks.tracking.internal.network

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
internal interface CachedRequestDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: CachedRequestEntity): Long

    @Query("SELECT COUNT(*) FROM cached_requests")
    suspend fun countAll(): Long

    /**
     * Counts rows in either state, so rows already claimed still count toward the backlog.
     */
    @Query("SELECT COUNT(*) FROM cached_requests WHERE state = :pending OR state = :processing")
    suspend fun countPendingOrProcessing(
        pending: Int,
        processing: Int,
    ): Long

    @Query(
        """
        SELECT id FROM cached_requests
        WHERE state = :pending
        ORDER BY id ASC
        LIMIT :limit
        """,
    )
    suspend fun selectOldestPendingIds(
        pending: Int,
        limit: Int,
    ): List<Long>

    @Query(
        """
        SELECT * FROM cached_requests
        WHERE id IN (:ids)
        ORDER BY id ASC
        """,
    )
    suspend fun getByIds(ids: List<Long>): List<CachedRequestEntity>

    @Query(
        """
        UPDATE cached_requests
        SET state = :processing, locked_at_ms = :lockedAtMs
        WHERE id IN (:ids) AND state = :pending
        """,
    )
    /**
     * The state = pending guard leaves rows that another claim already took. A return value below
     * ids.size shows that some were skipped.
     */
    suspend fun markProcessing(
        ids: List<Long>,
        pending: Int,
        processing: Int,
        lockedAtMs: Long,
    ): Int

    @Query(
        """
        UPDATE cached_requests
        SET state = :pending, locked_at_ms = NULL
        WHERE id IN (:ids) AND state = :processing
        """,
    )
    suspend fun releaseToPending(
        ids: List<Long>,
        pending: Int,
        processing: Int,
    ): Int

    @Query("DELETE FROM cached_requests WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>): Int

    @Query(
        """
        UPDATE cached_requests
        SET state = :pending, locked_at_ms = NULL, retry_count = :retryCount
        WHERE id = :id
        """,
    )
    /**
     * Unlike releaseToPending, this matches by id alone, whatever the current state. It overwrites
     * retry_count with the caller's value rather than incrementing it.
     */
    suspend fun markRetryableFailure(
        id: Long,
        pending: Int,
        retryCount: Int,
    ): Int

    @Query(
        """
        UPDATE cached_requests
        SET state = :pending, locked_at_ms = NULL
        WHERE state = :processing AND locked_at_ms IS NOT NULL AND locked_at_ms < :olderThanMs
        """,
    )
    /**
     * Rows with a null lock time are never touched. For example, olderThanMs = now - 60000 frees
     * rows locked more than a minute ago.
     */
    suspend fun recoverStaleProcessing(
        pending: Int,
        processing: Int,
        olderThanMs: Long,
    ): Int

    /**
     * Ignores state, so rows currently being processed are deleted too.
     */
    @Query("DELETE FROM cached_requests WHERE created_at_ms < :olderThanMs")
    suspend fun deleteOlderThan(olderThanMs: Long): Int

    @Query(
        """
        DELETE FROM cached_requests
        WHERE id IN (
            SELECT id FROM cached_requests
            ORDER BY id ASC
            LIMIT :count
        )
        """,
    )
    /**
     * The subquery takes the count lowest ids, in any state. In SQLite a negative LIMIT means no
     * limit, so a negative count deletes every row.
     */
    suspend fun deleteOldest(count: Int): Int

    // Selects the oldest pending rows, marks them as processing and returns them, all in one transaction.
    @Transaction
    suspend fun claimOldestPendingBatch(limit: Int, nowMs: Long): List<CachedRequestEntity> {
        val pending = CachedRequestState.Pending.dbValue
        val processing = CachedRequestState.Processing.dbValue
        val ids = selectOldestPendingIds(pending = pending, limit = limit)
        // Skips the update and the read when nothing is pending.
        if (ids.isEmpty()) return emptyList()
        markProcessing(ids, pending = pending, processing = processing, lockedAtMs = nowMs)
        // Reads after the update, so the returned entities carry the processing state and nowMs as
        // their lock time.
        return getByIds(ids)
    }
}
