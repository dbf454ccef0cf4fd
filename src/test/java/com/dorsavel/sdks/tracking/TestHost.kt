/*
 * Supplies host behaviour that the SDK needs under Robolectric: PATCH support in the JVM's
 * HttpURLConnection, a polling wait, and a default network that is connected or disconnected and
 * announced to registered callbacks.
 */
package com.dorsavel.sdks.tracking

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.lang.reflect.Field
import java.net.HttpURLConnection
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The host side that Android gives the SDK and the JVM under Robolectric does not. */
object TestHost {
    /** Android's HttpURLConnection accepts PATCH; the JVM's refuses it unless it is in its method list. */
    fun allowPatch() = setStatic(HttpURLConnection::class.java.getDeclaredField("methods"),
        arrayOf("GET", "POST", "HEAD", "OPTIONS", "PUT", "DELETE", "TRACE", "PATCH"))

    /** Writes a static field, final ones included. */
    fun setStatic(field: Field, value: Any?) {
        // Reads the Unsafe singleton by reflection; the field's static base and offset then let
        // putObject write it whatever its modifiers.
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        @Suppress("DEPRECATION")
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value)
    }

    /** Polls [condition] until it holds or [timeoutMs] has passed; returns its last value. */
    fun waitUntil(timeoutMs: Long = 5_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            Thread.sleep(20)
        }
        // One last check after the deadline, so a condition that turned true during the final 20
        // ms sleep still counts.
        return condition()
    }

    /** Gives the default network the INTERNET and VALIDATED capabilities, or takes it away. */
    fun setConnected(context: Context, connected: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork
        // Starts with no capabilities, so a disconnected network keeps an empty set.
        val caps = ShadowNetworkCapabilities.newInstance()
        if (connected) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(network, caps)
        // Every registered callback hears onAvailable or onLost; with no active network only the
        // capabilities are set.
        if (network != null) shadowOf(cm).networkCallbacks.forEach { cb ->
            if (connected) cb.onAvailable(network) else cb.onLost(network)
        }
    }
}
