package com.dorsavel.sdks.tracking.internal.network

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.dorsavel.sdks.tracking.internal.SDKLogger
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Disk-durable store for pending telemetry batches, kept in a WAL-mode SQLite
 * database with `synchronous=NORMAL`.
 *
 * All access (insert, peek, delete, close) goes through a single-thread
 * executor so concurrent callers serialize cleanly. Each call waits for its
 * task to finish before returning, so results are consistent.
 */
internal class PendingBatchStore(file: File) {

    /** Single background daemon thread for all DB operations. */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "PendingBatchStore").apply { priority = Thread.NORM_PRIORITY; isDaemon = true }
    }
    private val db: SQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(file, null)

    /**
     * Compiled INSERT used by [insert], prepared once on the executor and
     * reused for every append.
     */
    private var insertStmt: SQLiteStatement? = null

    /**
     * Tracks whether [close] has been called. Every method guards against
     * touching [db] after close.
     */
    @Volatile
    private var closed: Boolean = false

    init {
        // Schema setup runs on the executor, ahead of any other queued access.
        executor.execute {
            // Enabled before any other statement runs on this connection.
            db.enableWriteAheadLogging()
            // PRAGMAs return rows, so this goes through `rawQuery`.
            db.rawQuery("PRAGMA synchronous=NORMAL", null).use { it.moveToFirst() }
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS pending_batches (" +
                    "created_at_ms INTEGER NOT NULL, " +
                    "body_blob BLOB NOT NULL, " +
                    "original_size INTEGER NOT NULL, " +
                    "idempotency_key TEXT NOT NULL DEFAULT ''," +
                    " retry_count INTEGER NOT NULL DEFAULT 0," +
                    " next_attempt_at_ms INTEGER NOT NULL DEFAULT 0," +
                    " format TEXT NOT NULL DEFAULT 'json'" +
                    ")"
            )
            // Idempotent ALTERs for existing tables; exceptions for the
            // "duplicate column" case are silenced.
            for (ddl in arrayOf(
                "ALTER TABLE pending_batches ADD COLUMN idempotency_key TEXT NOT NULL DEFAULT ''",
                "ALTER TABLE pending_batches ADD COLUMN retry_count INTEGER NOT NULL DEFAULT 0",
                "ALTER TABLE pending_batches ADD COLUMN next_attempt_at_ms INTEGER NOT NULL DEFAULT 0",
                "ALTER TABLE pending_batches ADD COLUMN format TEXT NOT NULL DEFAULT 'json'",
            )) {
                // On a freshly created table every ALTER fails, because CREATE already added these
                // columns.
                try { db.execSQL(ddl) } catch (e: Exception) {
                    // Column already present — not an actionable error.
                }
            }
            // Compiled after the ALTERs so that every column it names exists.
            insertStmt = db.compileStatement(
                "INSERT INTO pending_batches (created_at_ms, body_blob, original_size, idempotency_key, format) VALUES (?, ?, ?, ?, ?)"
            )
        }
    }

    /**
     * Returns the inserted row id, or -1 on failure or when the store is
     * closed.
     *
     * [idempotencyKey] is stored alongside the batch so it can be reused when
     * the batch is sent again. [format] defaults to "json".
     */
    fun insert(
        blob: ByteArray,
        originalSize: Int,
        idempotencyKey: String,
        format: String = "json",
        createdAtMs: Long = System.currentTimeMillis(),
    ): Long {
        if (closed) return -1
        return runOnExecutor {
            // insertStmt is set by the init task, which is queued first, so it is only null if
            // that task failed partway.
            val stmt = insertStmt ?: return@runOnExecutor -1L
            stmt.bindLong(1, createdAtMs)
            stmt.bindBlob(2, blob)
            stmt.bindLong(3, originalSize.toLong())
            stmt.bindString(4, idempotencyKey)
            stmt.bindString(5, format)
            // Returns the new rowid, or -1 if the insert did not happen.
            stmt.executeInsert()
        } ?: -1L
    }

    /** Oldest pending batch ready for retry, or null if nothing is ready. */
    fun peekOldest(now: Long = System.currentTimeMillis()): PendingBatch? {
        if (closed) return null
        return runOnExecutor {
            // next_attempt_at_ms defaults to 0, so a new row is ready at once. Among ready rows
            // the lowest rowid wins. The INTEGER column affinity makes the string-bound now
            // compare numerically.
            val cursor = db.rawQuery(
                "SELECT rowid, body_blob, created_at_ms, original_size, idempotency_key, retry_count, format " +
                    "FROM pending_batches WHERE next_attempt_at_ms <= ? ORDER BY rowid ASC LIMIT 1",
                arrayOf(now.toString()),
            )
            cursor.use {
                // Returns null when no row is ready yet and when the table is empty.
                if (!it.moveToFirst()) return@runOnExecutor null
                PendingBatch(
                    rowid = it.getLong(0),
                    blob = it.getBlob(1),
                    createdAtMs = it.getLong(2),
                    originalSize = it.getInt(3),
                    idempotencyKey = it.getString(4) ?: "",
                    retryCount = it.getInt(5),
                    format = it.getString(6) ?: "json",
                )
            }
        }
    }

    /** Deletes one pending batch by rowid. */
    fun delete(rowid: Long) {
        if (closed) return
        runOnExecutor {
            db.delete("pending_batches", "rowid=?", arrayOf(rowid.toString()))
        }
    }

    /**
     * Records a failed attempt by incrementing the retry count of [rowid]
     * and moving its next attempt time forward to [nextAttemptAtMs].
     */
    fun markRetry(rowid: Long, nextAttemptAtMs: Long) {
        if (closed) return
        runOnExecutor {
            // Both the id and the next attempt time are passed as bind arguments, never placed
            // into the SQL string.
            db.execSQL(
                "UPDATE pending_batches SET retry_count = retry_count + 1, next_attempt_at_ms = ? WHERE rowid = ?",
                arrayOf(nextAttemptAtMs, rowid),
            )
        }
    }

    /**
     * Moves the next attempt time of [rowid] forward to [nextAttemptAtMs]
     * without incrementing [PendingBatch.retryCount].
     */
    fun deferWithoutRetry(rowid: Long, nextAttemptAtMs: Long) {
        if (closed) return
        runOnExecutor {
            db.execSQL(
                "UPDATE pending_batches SET next_attempt_at_ms = ? WHERE rowid = ?",
                arrayOf(nextAttemptAtMs, rowid),
            )
        }
    }

    /**
     * Sum of `original_size` over all pending batches.
     */
    fun totalBytes(): Long {
        if (closed) return 0
        return runOnExecutor {
            db.rawQuery("SELECT COALESCE(SUM(original_size), 0) FROM pending_batches", null).use {
                if (it.moveToFirst()) it.getLong(0) else 0L
            }
        } ?: 0L
    }

    /** Total number of rows in the pending-batches table. */
    fun count(): Int {
        if (closed) return 0
        return runOnExecutor {
            db.rawQuery("SELECT COUNT(*) FROM pending_batches", null).use {
                if (it.moveToFirst()) it.getInt(0) else 0
            }
        } ?: 0
    }

    /**
     * Drops overflow in this order: by age, then by count, then by total
     * size, always removing the oldest rows first. Returns count of rows
     * removed.
     */
    fun pruneIfNeeded(
        maxBytes: Long,
        maxAgeMs: Long,
        maxCount: Int,
        now: Long = System.currentTimeMillis(),
    ): Int {
        if (closed) return 0
        return runOnExecutor {
            var dropped = 0

            // 1. Age
            if (maxAgeMs > 0) {
                // Only rows strictly older than the cutoff go. Example: now 10000 and maxAgeMs
                // 3000 give cutoff 7000, so a row created at 7000 is kept.
                val cutoff = now - maxAgeMs
                dropped += db.delete(
                    "pending_batches",
                    "created_at_ms < ?",
                    arrayOf(cutoff.toString()),
                )
            }

            // 2. Count
            if (maxCount > 0) {
                // Counted after the age step, so rows already dropped for age count toward the
                // limit. countLocked is used because calling runOnExecutor from the executor
                // thread would wait on itself forever.
                val count = countLocked()
                if (count > maxCount) {
                    // Example: 120 rows with maxCount 100 removes the 20 lowest rowids.
                    val dropN = count - maxCount
                    dropped += db.delete(
                        "pending_batches",
                        "rowid IN (SELECT rowid FROM pending_batches " +
                            "ORDER BY rowid ASC LIMIT ?)",
                        arrayOf(dropN.toString()),
                    )
                }
            }

            // 3. Size — drop oldest by rowid until total is under cap.
            if (maxBytes > 0) {
                // Size is measured with original_size, not the stored blob length.
                val excess = totalBytesLocked() - maxBytes
                if (excess > 0) {
                    var seen = 0L
                    var cutRowId = -1L
                    db.rawQuery(
                        "SELECT rowid, original_size FROM pending_batches ORDER BY rowid ASC",
                        null,
                    ).use {
                        // Walks rows oldest-first, adding up original_size until the sum covers
                        // the excess. Example: sizes 100, 200, 300 and maxBytes 350 give total 600
                        // and excess 250. After the second row seen is 300, so rows up to and
                        // including that one are deleted and 300 bytes remain.
                        while (seen < excess && it.moveToNext()) {
                            cutRowId = it.getLong(0)
                            seen += it.getLong(1)
                        }
                    }
                    // cutRowId stays -1 when the cursor yields no rows, and then nothing is
                    // deleted.
                    if (cutRowId >= 0) {
                        dropped += db.delete(
                            "pending_batches",
                            "rowid <= ?",
                            arrayOf(cutRowId.toString()),
                        )
                    }
                }
            }

            // The log only fires when a prune actually deleted rows.
            if (dropped > 0) {
                SDKLogger.w(
                    "PendingBatchStore",
                    "Pruned $dropped batches (overflow: maxBytes=$maxBytes maxAgeMs=$maxAgeMs maxCount=$maxCount)",
                )
            }
            dropped
        } ?: 0
    }

    fun close() {
        if (closed) return
        // Set before the close task is queued, so later calls return their closed defaults instead
        // of queueing work.
        closed = true
        // Queued directly: runOnExecutor refuses work once closed is set.
        executor.execute {
            // Close the compiled INSERT before closing the database so the
            // SQLiteStatement's native handle can be released cleanly.
            insertStmt?.close()
            // Cleared so that any insert task still running after this returns -1.
            insertStmt = null
            // Checked so that a second close task never closes an already closed database.
            if (db.isOpen) db.close()
        }
        // Already queued tasks, including the close task, still run.
        executor.shutdown()
    }

    // -- Locked helpers — must run inside `executor` --

    internal fun totalBytesLocked(): Long {
        // Must run on the executor thread. Returns 0 for an empty table because of COALESCE.
        db.rawQuery("SELECT COALESCE(SUM(original_size), 0) FROM pending_batches", null).use {
            return if (it.moveToFirst()) it.getLong(0) else 0L
        }
    }

    /**
     * Must run on the executor thread, for the same reason as totalBytesLocked.
     */
    internal fun countLocked(): Int {
        db.rawQuery("SELECT COUNT(*) FROM pending_batches", null).use {
            return if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    /**
     * Executes [block] on [executor] and waits for the result synchronously.
     *
     * On exception, returns null and logs the error — callers interpret null
     * as "operation failed", the same as "store closed".
     */
    private fun <T : Any> runOnExecutor(block: () -> T?): T? {
        // Checked again because close may have run after the caller's own check.
        if (closed) return null
        return try {
            // A failure inside the block arrives here wrapped by the future and is turned into
            // null, as does a submit that a close in between refuses.
            executor.submit(Callable(block)).get()
        } catch (e: Exception) {
            SDKLogger.e("PendingBatchStore", "executor task failed: ${e.message}", e)
            null
        }
    }

    data class PendingBatch(
        val rowid: Long,
        val blob: ByteArray,
        val createdAtMs: Long,
        val originalSize: Int,
        val idempotencyKey: String,
        val retryCount: Int,
        val format: String = "json",
    )
}
