/*
 * A foreground Android service that keeps Wi-Fi data collection running while at least one session
 * id is registered. onCreate acquires a partial wake lock and posts an ongoing notification whose
 * title and text come from shared preferences. The first start action registers GPS and network
 * location listeners, starts the upload timer if DataHolder is not collecting, and starts
 * DataHolder's wifiManager. Stop actions remove their id and tear everything down only when the
 * set becomes empty. The isScanning flag makes repeated starts or stops run once, and location
 * fixes are only logged.
 */
package com.dorsavel.sdks.tracking.internal

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * The service is its own LocationListener, so the same object is passed to requestLocationUpdates
 * and removeUpdates. All fields belong to one instance and are lost when Android recreates the
 * service.
 */
internal class WifiPositioningService : Service(), LocationListener {
    private lateinit var locationManager: LocationManager
    /**
     * Acquired in onCreate with no timeout and held until onDestroy releases it; it stays null if
     * onCreate threw before assignment.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Set true only after every step of startWifiScanning succeeds; start and stop both check it
     * before acting.
     */
    private var isScanning = false
    
    // Track active sessions for this service lifecycle  
    private val activeSessions = mutableSetOf<String>()
    
    /**
     * The notification title and text are read again each time the service goes foreground.
     */
    private fun getPrefs(): SharedPreferences {
        return applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    
    @RequiresApi(Build.VERSION_CODES.O)
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "WiFi Positioning Service onCreate")
        
        // Any exception is logged and swallowed, so the service can keep running without a wake
        // lock or without being in the foreground.
        try {
            // Initialize LocationManager for location updates (this signals active location usage to Android)
            locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            
            // Acquire partial wake lock
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "DorsaVel::WiFiPositioningWakeLock"
            ).apply {
                // Acquired with no timeout, so only onDestroy releases it.
                acquire()
            }
            
            // Start as foreground service
            startAsForeground()
            
        } catch (e: Exception) {
            Log.e(TAG, "Error in onCreate: ${e.message}", e)
        }
    }
    
    @RequiresApi(Build.VERSION_CODES.O)
    private fun startAsForeground() {
        val prefs = getPrefs()
        // Absent keys already yield the default; the elvis only covers the nullable return type.
        val title = prefs.getString(KEY_WIFI_NOTIF_TITLE, DEFAULT_WIFI_NOTIF_TITLE) ?: DEFAULT_WIFI_NOTIF_TITLE
        val text = prefs.getString(KEY_WIFI_NOTIF_TEXT, DEFAULT_WIFI_NOTIF_TEXT) ?: DEFAULT_WIFI_NOTIF_TEXT
        
        // Use FOREGROUND_SERVICE_TYPE_LOCATION | FOREGROUND_SERVICE_TYPE_DATA_SYNC on Android 12+
        val foregroundServiceTypes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        } else {
            0
        }
        
        // A channel must exist before notifying on API 26+. Re-creating one with the same id does
        // not add a second channel.
        val channelId = createNotificationChannel()
        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        
        // The type-aware overload exists from API 29; older devices take the 2-arg call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, foregroundServiceTypes)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        Log.i(TAG, "WiFi Positioning Service started as foreground service")
    }
    
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String {
        val channelId = CHANNEL_ID
        val channelName = "WiFi Positioning"
        val importance = NotificationManager.IMPORTANCE_LOW
        
        val channel = NotificationChannel(channelId, channelName, importance).apply {
            description = "Continuous WiFi scanning for precise positioning"
            setShowBadge(false)
        }
        
        // If the manager is null, channel creation is skipped and the builder still uses the id.
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager?.createNotificationChannel(channel)
        
        return channelId
    }
    
    /**
     * Whatever the action, the service returns START_STICKY, so Android may restart it later with
     * a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand: ${intent?.action}")
        
        // After a START_STICKY restart the intent is null, so it lands in the else branch; the new
        // instance has no session to scan for, so it stops rather than hold its wake lock and
        // notification until a start action arrives.
        when (intent?.action) {
            ACTION_START_WIFI_SCANNING -> {
                // A missing extra becomes "unknown", so every start without an id shares one entry
                // in the set.
                val sessionId = intent.getStringExtra(EXTRA_SESSION_ID) ?: "unknown"
                Log.i(TAG, "Starting WiFi scanning for session: $sessionId")
                activeSessions.add(sessionId)
                startWifiScanning()
            }
            ACTION_STOP_WIFI_SCANNING -> {
                val sessionId = intent.getStringExtra(EXTRA_SESSION_ID) ?: "unknown"
                Log.i(TAG, "Stopping WiFi scanning for session: $sessionId")
                // Removing an id that was never added does nothing. A stop action on a fresh
                // instance therefore still finds an empty set and stops the service.
                activeSessions.remove(sessionId)
                
                // Only stop if no other sessions are active
                if (activeSessions.isEmpty()) {
                    Log.i(TAG, "No more active sessions, stopping WiFi positioning service")
                    stopWifiScanning()
                    stopSelf()
                } else {
                    Log.i(TAG, "Other sessions active (${activeSessions.size}), keeping WiFi positioning running")
                }
            }
            else -> {
                Log.w(TAG, "Unknown action: ${intent?.action}")
                // A non-null intent with an unrecognised action is only logged and never stops the
                // service.
                if (intent == null && activeSessions.isEmpty()) stopSelf()
            }
        }
        
        return START_STICKY // Restart service if killed
    }
    
    @SuppressLint("MissingPermission")
    private fun startWifiScanning() {
        // A second session reaches this point with its id already added, so it joins the running
        // scan.
        if (isScanning) {
            Log.i(TAG, "WiFi scanning already active")
            return
        }
        
        // All four permissions are required. If any is missing, isScanning stays false and the
        // service stays foreground with its wake lock until a stop action or destroy.
        if (!hasRequiredPermissions()) {
            Log.e(TAG, "Missing required permissions for WiFi scanning")
            return
        }
        
        Log.i(TAG, "Starting aggressive WiFi scanning with location updates")
        
        try {
            // Start location updates to signal active location usage to Android
            startLocationUpdates()
            
            val dataHolder = DataHolder.getInstance(this)
            
            // If collection isn't running, start the upload timer to transmit WiFi data
            if (!dataHolder.collecting) {
                Log.i(TAG, "Starting upload timer for WiFi data transmission")
                dataHolder.dataManager.startUploadTimer()
            }
            
            // Start WiFi scanning through the unified DataHolder system
            dataHolder.wifiManager.startUpdates()
            
            // Set last, so a failure above leaves it false and a later start action tries again.
            isScanning = true
            Log.i(TAG, "WiFi positioning service active - WiFi data flows through unified DataHolder")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error starting WiFi scanning: ${e.message}", e)
            // isScanning stays false, so stopWifiScanning would skip the listener registered above.
            runCatching { locationManager.removeUpdates(this) }
        }
    }
    
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // A SecurityException from the GPS request also skips the network request because both sit
        // in this try. A network failure alone is caught inside, and the GPS registration stays.
        try {
            // Request location updates to signal active location usage to Android
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                LOCATION_UPDATE_INTERVAL,
                LOCATION_UPDATE_MIN_DISTANCE,
                this
            )
            
            // Also try network provider as backup
            try {
                // Both providers report to the same listener, so one removeUpdates call in
                // stopWifiScanning unregisters both.
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    LOCATION_UPDATE_INTERVAL,
                    LOCATION_UPDATE_MIN_DISTANCE,
                    this
                )
            } catch (e: Exception) {
                Log.w(TAG, "Network location provider not available: ${e.message}")
            }
            
            Log.i(TAG, "Continuous location updates started - signaling active location usage to Android")
            
        } catch (e: SecurityException) {
            Log.e(TAG, "Location permission denied: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting location updates: ${e.message}")
        }
    }
    
    private fun stopWifiScanning() {
        // This guard stops onDestroy from tearing down a second time after a stop action already
        // did.
        if (!isScanning) {
            Log.i(TAG, "WiFi scanning not active")
            return
        }
        
        Log.i(TAG, "Stopping WiFi scanning")
        
        try {
            // Stop location updates first
            locationManager.removeUpdates(this)
            
            val dataHolder = DataHolder.getInstance(this)
            
            // Stop WiFi scanning through DataHolder
            dataHolder.wifiManager.stopUpdates()
            
            isScanning = false
            Log.i(TAG, "WiFi scanning stopped")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping WiFi scanning: ${e.message}", e)
        }
    }
    
    private fun hasRequiredPermissions(): Boolean {
        // Fine and coarse location are both checked along with the two Wi-Fi permissions.
        val requiredPermissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE
        )
        
        // all() returns false at the first permission that is not granted.
        return requiredPermissions.all { permission ->
            ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
        }
    }
    
    
    /**
     * Sessions are cleared before stopping so the set cannot keep any state past this instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "WiFi Positioning Service onDestroy")
        
        try {
            // Clear active sessions
            activeSessions.clear()
            
            // Stop WiFi scanning
            stopWifiScanning()
            
            // Release wake lock
            wakeLock?.let {
                // Releasing a reference-counted wake lock that is not held throws, and the isHeld
                // check avoids that.
                if (it.isHeld) {
                    it.release()
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error in onDestroy: ${e.message}", e)
        }
    }
    
    override fun onBind(intent: Intent?): IBinder? {
        // Binding is refused, so the service is controlled only through start intents.
        return null // This service doesn't support binding
    }
    
    // LocationListener implementation
    override fun onLocationChanged(location: Location) {
        // The location data itself is not used; updates only signal active location usage
        Log.v(TAG, "Location update received - signaling active location usage (lat: ${location.latitude}, lon: ${location.longitude})")
    }
    
    /**
     * This callback is deprecated but must still be overridden to satisfy the interface on older
     * API levels.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        // Deprecated callback - nothing to do
    }
    
    /**
     * Logged only; enabling a provider does not re-register listeners.
     */
    override fun onProviderEnabled(provider: String) {
        Log.d(TAG, "Location provider enabled: $provider")
    }
    
    /**
     * Logged only; scanning keeps its state when a provider is turned off.
     */
    override fun onProviderDisabled(provider: String) {
        Log.w(TAG, "Location provider disabled: $provider")
    }
    
    companion object {
        private const val TAG = "WifiPositioningService"
        /**
         * It must stay distinct from other foreground notification ids in the app, or one
         * notification replaces the other.
         */
        private const val NOTIFICATION_ID = 124
        private const val CHANNEL_ID = "wifi_positioning_channel"
        
        // Minimal location updates just to signal active location usage to Android
        private const val LOCATION_UPDATE_INTERVAL = 30_000L // 30 seconds
        /**
         * With a minimum distance of zero, updates are limited by time alone, at most one every 30
         * seconds per provider.
         */
        private const val LOCATION_UPDATE_MIN_DISTANCE = 0.0f // 0 meters
        
        // Actions for service control
        const val ACTION_START_WIFI_SCANNING = "com.dorsavel.tracking.START_WIFI_SCANNING"
        /**
         * The senders' intents must use these exact strings, or onStartCommand treats them as
         * unknown actions.
         */
        const val ACTION_STOP_WIFI_SCANNING = "com.dorsavel.tracking.STOP_WIFI_SCANNING"
        /**
         * This is the extra key read for both start and stop, so a stop only matches a start that
         * sent the same value.
         */
        const val EXTRA_SESSION_ID = "SESSION_ID"
        
        /**
         * The notification title and text can be changed by writing these keys to this preferences
         * file before the service starts.
         */
        private const val PREFS_NAME = "DoorstepAISDKPrefs"
        private const val KEY_WIFI_NOTIF_TITLE = "wifiNotificationTitle"
        private const val KEY_WIFI_NOTIF_TEXT = "wifiNotificationText"
        private const val DEFAULT_WIFI_NOTIF_TITLE = "WiFi Positioning"
        private const val DEFAULT_WIFI_NOTIF_TEXT = "Collecting WiFi data for precise positioning"
    }
}
