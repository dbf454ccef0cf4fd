/*
 * Process-wide Room database for the request cache, stored under noBackupFilesDir. getInstance
 * builds it once under a lock. Before the first build, a copy left in the default database
 * directory is moved over together with its -wal and -shm files. A rename is tried first, with a
 * copy-then-delete fallback. If that fails, partial target files are removed so Room opens an
 * empty database.
 */
package com.dorsavel.sdks.tracking.internal.network

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.dorsavel.sdks.tracking.internal.SDKLogger
import java.io.File

@Database(
    entities = [CachedRequestEntity::class],
    version = 1,
    exportSchema = false,
)
internal abstract class CachedRequestDatabase : RoomDatabase() {
    abstract fun cachedRequestDao(): CachedRequestDao

    companion object {
        private const val DB_NAME = "dorsavel_network_cache.db"

        /**
         * Volatile lets the unlocked first read in getInstance see a fully built instance.
         */
        @Volatile
        private var instance: CachedRequestDatabase? = null

        fun getInstance(context: Context): CachedRequestDatabase {
            return instance ?: synchronized(this) {
                // The second check inside the lock stops two threads from each building a
                // database. applicationContext keeps the singleton from holding an Activity.
                instance ?: buildDatabase(context.applicationContext).also { instance = it }
            }
        }

        private fun buildDatabase(appContext: Context): CachedRequestDatabase {
            // Android Auto Backup excludes noBackupFilesDir, so cached requests are not restored
            // onto another device.
            val dbFile = File(appContext.noBackupFilesDir, DB_NAME)
            migrateFromDefaultDatabaseDirIfNeeded(appContext, dbFile)

            // Without migrations, a version change drops and recreates the table, losing any
            // queued requests.
            return Room.databaseBuilder(
                appContext,
                CachedRequestDatabase::class.java,
                dbFile.absolutePath,
            ).fallbackToDestructiveMigration()
                .build()
        }

        /**
         * Moves or copies the database from [Context.getDatabasePath] to [Context.getNoBackupFilesDir]
         * when it is not yet present in the target location.
         */
        private fun migrateFromDefaultDatabaseDirIfNeeded(context: Context, targetFile: File) {
            // An existing target wins, and any legacy file is left untouched.
            if (targetFile.exists()) return
            val legacyMain = context.getDatabasePath(DB_NAME)
            if (!legacyMain.exists()) return

            context.noBackupFilesDir.mkdirs()
            // In WAL mode, recent commits can live only in the -wal file, indexed by -shm. Moving
            // the main file without them could lose rows.
            val legacyWal = File(legacyMain.absolutePath + "-wal")
            val legacyShm = File(legacyMain.absolutePath + "-shm")
            val targetWal = File(targetFile.absolutePath + "-wal")
            val targetShm = File(targetFile.absolutePath + "-shm")

            try {
                // renameTo returns false instead of throwing, for example across filesystems,
                // which leads to the copy path.
                if (legacyMain.renameTo(targetFile)) {
                    if (legacyWal.exists()) {
                        legacyWal.renameTo(targetWal)
                    }
                    if (legacyShm.exists()) {
                        legacyShm.renameTo(targetShm)
                    }
                    SDKLogger.i("CachedRequestDatabase", "Moved network cache DB to no-backup storage.")
                    return
                }
                // The target was checked absent above. If it appeared since, copyTo throws and the
                // catch cleans up.
                legacyMain.copyTo(targetFile, overwrite = false)
                if (legacyWal.exists()) {
                    legacyWal.copyTo(targetWal, overwrite = true)
                }
                if (legacyShm.exists()) {
                    legacyShm.copyTo(targetShm, overwrite = true)
                }
                // Legacy files are deleted only after every copy succeeded. The delete results are
                // ignored.
                legacyMain.delete()
                legacyWal.delete()
                legacyShm.delete()
                SDKLogger.i("CachedRequestDatabase", "Copied network cache DB to no-backup storage.")
            } catch (t: Throwable) {
                SDKLogger.e(
                    "CachedRequestDatabase",
                    "Could not migrate network cache DB to no-backup dir; starting fresh if needed.",
                    t,
                )
                // Clears partial copies so Room creates a fresh file. Legacy files may remain
                // behind.
                targetFile.delete()
                targetWal.delete()
                targetShm.delete()
            }
        }
    }
}
