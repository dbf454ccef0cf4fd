package com.dorsavel.sdks.tracking

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The host side that Android gives the SDK and the JVM under Robolectric does not. */
object TestHost {
    /** Android's HttpURLConnection accepts PATCH; the JVM's refuses it unless it is in its method list. */
    fun allowPatch() {
        val methods = HttpURLConnection::class.java.getDeclaredField("methods")
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        @Suppress("DEPRECATION")
        unsafe.putObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods),
            arrayOf("GET", "POST", "HEAD", "OPTIONS", "PUT", "DELETE", "TRACE", "PATCH"))
    }

    /** Gives the default network the INTERNET and VALIDATED capabilities, or takes it away. */
    fun setConnected(context: Context, connected: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork
        val caps = ShadowNetworkCapabilities.newInstance()
        if (connected) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(network, caps)
        if (network != null) shadowOf(cm).networkCallbacks.forEach { cb ->
            if (connected) cb.onAvailable(network) else cb.onLost(network)
        }
    }
}
