/*
 * Turns a fired auto-stop alarm into a call to DorsaVel.handleAutoStopAlarm, keyed by the delivery
 * id in the intent extra; the companion constants name that action and extra.
 */
package com.dorsavel.sdks.tracking.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dorsavel.sdks.tracking.DorsaVel

/**
 * Receives the auto-stop alarm broadcast for a delivery and forwards it to
 * [DorsaVel].
 */
class AutoStopReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent without the delivery id extra is dropped here, before logging.
        val deliveryId = intent.getStringExtra(EXTRA_DELIVERY_ID) ?: return
        SDKLogger.i(TAG, "Auto-stop alarm fired for deliveryId=$deliveryId")
        DorsaVel.handleAutoStopAlarm(context, deliveryId)
    }

    companion object {
        const val ACTION_AUTO_STOP = "com.dorsavel.tracking.AUTO_STOP"
        const val EXTRA_DELIVERY_ID = "com.dorsavel.tracking.AUTO_STOP_DELIVERY_ID"
        private const val TAG = "AutoStopReceiver"
    }
}
