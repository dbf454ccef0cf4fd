/*
 * Stores timestamped sensor samples in SQLite, with one wide device_motion table and three x/y/z
 * tables. Every database call runs as a task on one single-thread executor, so the compiled
 * statements, the open transaction and pendingWrites are only touched by that thread, in queue
 * order. The init task sets up the database and opens a transaction, each insert task adds a row
 * and may commit a batch, and exportCSV and close commit pending rows before they read or shut
 * down, blocking their caller until done.
 */
package com.dorsavel.sdks.tracking.internal.sensors

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.dorsavel.sdks.tracking.internal.SDKLogger
import java.io.File
import java.io.FileWriter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// SQLite sensor store (WAL + batched transactions) driven by a single writer thread.
internal class SensorDatabase(file: File) {
  companion object {
    /**
     * Rows per transaction: with 450 inserts, maybeCommit commits after rows 200 and 400, and the
     * last 50 stay uncommitted until exportCSV or close.
     */
    private const val COMMIT_THRESHOLD = 200
  }

  /**
   * Because the queue runs tasks in order, the init task always finishes before any insert task
   * queued after construction.
   */
  private val executor: ExecutorService =
    Executors.newSingleThreadExecutor { r -> Thread(r, "SensorDatabase").apply { priority = Thread.NORM_PRIORITY } }
  private val db: SQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(file, null)

  /**
   * These are null until the init task compiles them and again after close, and insert tasks drop
   * their sample while they are null.
   */
  private var deviceMotionStmt: SQLiteStatement? = null
  private var accelStmt: SQLiteStatement? = null
  private var gyroStmt: SQLiteStatement? = null
  private var magStmt: SQLiteStatement? = null
  @Volatile private var pendingWrites = 0
  /**
   * Set on the caller's thread by close and read by insert callers before they queue work.
   */
  @Volatile private var closed = false

  init {
    executor.execute {
      db.enableWriteAheadLogging()
      db.rawQuery("PRAGMA synchronous=NORMAL", null).use { it.moveToFirst() }

      val motionSchema =
        "(wall_clock REAL, sensor_ts REAL,\n" +
        " accel_x REAL, accel_y REAL, accel_z REAL,\n" +
        " rot_x REAL, rot_y REAL, rot_z REAL,\n" +
        " grav_x REAL, grav_y REAL, grav_z REAL,\n" +
        " roll REAL, pitch REAL, yaw REAL,\n" +
        " mag_x REAL, mag_y REAL, mag_z REAL, mag_acc INTEGER,\n" +
        " heading REAL, proximity INTEGER)"
      db.execSQL("CREATE TABLE IF NOT EXISTS device_motion $motionSchema")
      db.execSQL("CREATE TABLE IF NOT EXISTS accel (wall_clock REAL, sensor_ts REAL, x REAL, y REAL, z REAL)")
      db.execSQL("CREATE TABLE IF NOT EXISTS gyro  (wall_clock REAL, sensor_ts REAL, x REAL, y REAL, z REAL)")
      db.execSQL("CREATE TABLE IF NOT EXISTS mag   (wall_clock REAL, sensor_ts REAL, x REAL, y REAL, z REAL)")

      deviceMotionStmt =
        db.compileStatement(
          "INSERT INTO device_motion (wall_clock,sensor_ts,accel_x,accel_y,accel_z," +
            "rot_x,rot_y,rot_z,grav_x,grav_y,grav_z,roll,pitch,yaw," +
            "mag_x,mag_y,mag_z,mag_acc,heading,proximity) " +
            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
        )
      // These inserts have no column list, so their values follow the table order wall_clock,
      // sensor_ts, x, y, z.
      accelStmt = db.compileStatement("INSERT INTO accel VALUES (?,?,?,?,?)")
      gyroStmt = db.compileStatement("INSERT INTO gyro  VALUES (?,?,?,?,?)")
      magStmt = db.compileStatement("INSERT INTO mag   VALUES (?,?,?,?,?)")
      // This opens the first batch, which maybeCommit or commitTransactionLocked later ends.
      db.beginTransaction()
    }
  }

  fun insertDeviceMotion(
    wallClock: Double, sensorTs: Double,
    accelX: Double, accelY: Double, accelZ: Double,
    rotX: Double, rotY: Double, rotZ: Double,
    gravX: Double, gravY: Double, gravZ: Double,
    roll: Double, pitch: Double, yaw: Double,
    magX: Double, magY: Double, magZ: Double, magAcc: Int,
    heading: Double, proximity: Boolean,
  ) {
    if (closed) return
    executor.execute {
      // Bind indexes 1 to 20 match the column list of deviceMotionStmt.
      val s = deviceMotionStmt ?: return@execute
      s.bindDouble(1, wallClock); s.bindDouble(2, sensorTs)
      s.bindDouble(3, accelX); s.bindDouble(4, accelY); s.bindDouble(5, accelZ)
      s.bindDouble(6, rotX); s.bindDouble(7, rotY); s.bindDouble(8, rotZ)
      s.bindDouble(9, gravX); s.bindDouble(10, gravY); s.bindDouble(11, gravZ)
      s.bindDouble(12, roll); s.bindDouble(13, pitch); s.bindDouble(14, yaw)
      s.bindDouble(15, magX); s.bindDouble(16, magY); s.bindDouble(17, magZ)
      s.bindLong(18, magAcc.toLong())
      // Proximity is stored as 1 or 0 in an INTEGER column.
      s.bindDouble(19, heading); s.bindLong(20, if (proximity) 1L else 0L)
      s.executeInsert()
      maybeCommit()
    }
  }

  fun insertAccel(wallClock: Double, sensorTs: Double, x: Double, y: Double, z: Double) =
    insertXYZ({ accelStmt }, wallClock, sensorTs, x, y, z)

  fun insertGyro(wallClock: Double, sensorTs: Double, x: Double, y: Double, z: Double) =
    insertXYZ({ gyroStmt }, wallClock, sensorTs, x, y, z)

  fun insertMag(wallClock: Double, sensorTs: Double, x: Double, y: Double, z: Double) =
    insertXYZ({ magStmt }, wallClock, sensorTs, x, y, z)

  private fun insertXYZ(
    stmt: () -> SQLiteStatement?, wallClock: Double, sensorTs: Double, x: Double, y: Double, z: Double,
  ) {
    if (closed) return
    executor.execute {
      // The statement is read here on the writer thread, after the init task compiled it.
      val s = stmt() ?: return@execute
      s.bindDouble(1, wallClock); s.bindDouble(2, sensorTs)
      s.bindDouble(3, x); s.bindDouble(4, y); s.bindDouble(5, z)
      s.executeInsert()
      maybeCommit()
    }
  }

  /**
   * commitTransactionLocked ends the open batch without beginning another, so later inserts commit
   * one by one until maybeCommit reaches the threshold and begins a new transaction.
   */
  fun exportCSV(directory: File) {
    val task = executor.submit {
      commitTransactionLocked()
      writeTableCSV(
        "device_motion",
        "wall_clock,sensor_ts,accel_x,accel_y,accel_z,rot_x,rot_y,rot_z,grav_x,grav_y,grav_z,roll,pitch,yaw,mag_x,mag_y,mag_z,mag_acc,heading,proximity",
        File(directory, "device_motion.csv"),
      )
      writeTableCSV("accel", "wall_clock,sensor_ts,x,y,z", File(directory, "accel.csv"))
      writeTableCSV("gyro", "wall_clock,sensor_ts,x,y,z", File(directory, "gyro.csv"))
      writeTableCSV("mag", "wall_clock,sensor_ts,x,y,z", File(directory, "mag.csv"))
    }
    try {
      // This blocks the caller until all four files are written, and a failure is logged rather
      // than thrown.
      task.get()
    } catch (e: Exception) {
      SDKLogger.e("SensorDatabase", "exportCSV failed: ${e.message}", e)
    }
  }

  fun close() {
    if (closed) return
    // The flag is set before queueing, so inserts called after this point are not queued, while
    // tasks already queued run first and are committed by the close task.
    closed = true
    val task = executor.submit {
      commitTransactionLocked()
      deviceMotionStmt?.close(); accelStmt?.close(); gyroStmt?.close(); magStmt?.close()
      deviceMotionStmt = null; accelStmt = null; gyroStmt = null; magStmt = null
      if (db.isOpen) db.close()
    }
    try {
      // Errors from the close task are ignored, and the executor is shut down in any case.
      task.get()
    } catch (_: Exception) {
    }
    executor.shutdown()
  }

  private fun maybeCommit() {
    pendingWrites++
    if (pendingWrites >= COMMIT_THRESHOLD) {
      // A commit happens on the 200th pending row, and the count restarts at zero.
      commitTransactionLocked()
      db.beginTransaction()
      pendingWrites = 0
    }
  }

  private fun commitTransactionLocked() {
    // The guard makes this a no-op when no transaction is open, so exportCSV followed by close is
    // harmless.
    if (db.isOpen && db.inTransaction()) {
      // Marking the transaction successful makes endTransaction commit instead of rolling back.
      try { db.setTransactionSuccessful() } catch (_: Exception) {}
      try { db.endTransaction() } catch (_: Exception) {}
    }
  }

  private fun writeTableCSV(table: String, header: String, file: File) {
    FileWriter(file).use { fw ->
      fw.write(header); fw.write("\n")
      // Ordering by rowid writes rows in insert order, and SELECT * gives columns in table order,
      // matching the header.
      db.rawQuery("SELECT * FROM $table ORDER BY rowid", null).use { c ->
        val ncols = c.columnCount
        val sb = StringBuilder(8192)
        var rowCount = 0
        while (c.moveToNext()) {
          for (i in 0 until ncols) {
            if (i > 0) sb.append(',')
            when (c.getType(i)) {
              Cursor.FIELD_TYPE_INTEGER -> sb.append(c.getLong(i))
              Cursor.FIELD_TYPE_FLOAT -> sb.append(c.getDouble(i))
              else -> {} // NULL and other types -> empty field
            }
          }
          sb.append('\n')
          // The buffer is flushed every 1000 rows, so 2500 rows are written at 1000 and 2000, and
          // the last 500 are written after the loop.
          if (++rowCount % 1000 == 0) {
            fw.write(sb.toString()); sb.setLength(0)
          }
        }
        if (sb.isNotEmpty()) fw.write(sb.toString())
      }
    }
  }
}
