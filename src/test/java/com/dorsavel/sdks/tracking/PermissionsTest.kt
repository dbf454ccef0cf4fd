/*
 * Exercises the SDK's runtime-permission handling against a Robolectric activity.
 * DorsaVel.requestPermissions sorts each DoorstepPermission into unavailable, deferred, already
 * granted or requested. DorsaVel.permissionState reads the package manager's grants, the rationale
 * flag and the asks it has recorded. The enum also maps to manifest permissions per API level and
 * back from wire names. Grants and rationale flags are set through Robolectric shadows, and
 * undeclare edits the shadow package info so that a permission looks absent from the manifest.
 * Within each test, later steps rely on the grants made by earlier ones, so the order of steps
 * matters.
 */
package com.dorsavel.sdks.tracking

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.Manifest.permission.BLUETOOTH_ADMIN
import android.Manifest.permission.BLUETOOTH_SCAN
import android.Manifest.permission.NEARBY_WIFI_DEVICES
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.pm.PackageManager
import com.dorsavel.sdks.tracking.DoorstepPermission.LOCATION_ALWAYS
import com.dorsavel.sdks.tracking.DoorstepPermission.LOCATION_WHEN_IN_USE
import com.dorsavel.sdks.tracking.DoorstepPermission.NOTIFICATIONS
import com.dorsavel.sdks.tracking.DoorstepPermissionState.DENIED
import com.dorsavel.sdks.tracking.DoorstepPermissionState.GRANTED
import com.dorsavel.sdks.tracking.DoorstepPermissionState.NOT_DECLARED
import com.dorsavel.sdks.tracking.DoorstepPermissionState.NOT_DETERMINED
import com.dorsavel.sdks.tracking.DoorstepPermissionState.PERMANENTLY_DENIED
import com.dorsavel.sdks.tracking.DoorstepPermissionState.WHEN_IN_USE_ONLY
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val app = shadowOf(activity.application)
    private val pm = shadowOf(activity.packageManager)

    /**
     * Rewrites the package's requested-permission array in place, so later SDK calls see [p] as
     * missing from the manifest; the !! requires the package info to have a requested-permission
     * array at all.
     */
    private fun undeclare(p: String) {
        val info = pm.getInternalMutablePackageInfo(activity.packageName)
        info.requestedPermissions = info.requestedPermissions!!.filter { it != p }.toTypedArray()
    }

    @Test fun requestSkipsHeldAndUndeclaredAndDefersBackgroundThenAsksOnce() {
        undeclare(POST_NOTIFICATIONS)
        // Nothing is granted yet: NOTIFICATIONS was just undeclared, and LOCATION_ALWAYS has to
        // wait until foreground location is held.
        val first = DorsaVel.requestPermissions(activity, setOf(LOCATION_ALWAYS, NOTIFICATIONS, DoorstepPermission.BLUETOOTH_SCAN))
        assertEquals(setOf(NOTIFICATIONS), first.unavailable)
        // deferred is a map keyed by permission, and only its keys are checked here.
        assertEquals(setOf(LOCATION_ALWAYS), first.deferred.keys)
        assertEquals(listOf(BLUETOOTH_SCAN), first.requested)

        app.grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // With foreground location now held, LOCATION_WHEN_IN_USE counts as granted, and
        // LOCATION_ALWAYS is asked for through its background permission alone.
        val second = DorsaVel.requestPermissions(activity, setOf(LOCATION_WHEN_IN_USE, LOCATION_ALWAYS), requestCode = 7)
        assertEquals(setOf(LOCATION_WHEN_IN_USE), second.alreadyGranted)
        assertEquals(setOf(LOCATION_ALWAYS), second.requestedBuckets)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(ACCESS_BACKGROUND_LOCATION), asked.requestedPermissions.toList())
        // The caller's request code reaches the activity unchanged.
        assertEquals(7, asked.requestCode)
        assertTrue(DorsaVel.wasAsked(activity, ACCESS_BACKGROUND_LOCATION))

        // Location is held and NOTIFICATIONS is still undeclared, so nothing is left to ask for.
        assertFalse(DorsaVel.requestPermissions(activity, setOf(LOCATION_WHEN_IN_USE, NOTIFICATIONS)).didRequest)
        // Below 33 notifications have no runtime permission.
        val below33 = PermissionLogic({ true }, { false }, { false }, { false }, { false }, sdkInt = 32)
        // PermissionLogic is built directly with injected checks and sdkInt 32, with no activity
        // involved.
        assertEquals(setOf(NOTIFICATIONS), below33.request(setOf(NOTIFICATIONS), 1).unavailable)
    }

    @Test fun stateLadder() {
        // trust defaults to false, so a bare rationale flag is not taken as a past denial.
        fun state(trust: Boolean = false) = DorsaVel.permissionState(activity, LOCATION_ALWAYS, trust)
        // Nothing is granted, no rationale is shown and no ask has been recorded.
        assertEquals(NOT_DETERMINED, state())
        // A rationale without a recorded ask counts only when trusted, which records the ask.
        pm.setShouldShowRequestPermissionRationale(ACCESS_BACKGROUND_LOCATION, true)
        assertEquals(NOT_DETERMINED, state())
        assertEquals(DENIED, state(trust = true))
        // Recording a denial through the result callback makes the rationale count from then on
        // without trust.
        DorsaVel.onRequestPermissionsResult(activity, arrayOf(ACCESS_BACKGROUND_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(DENIED, state())
        pm.setShouldShowRequestPermissionRationale(ACCESS_BACKGROUND_LOCATION, false)
        // Once an ask is recorded, a rationale flag that has turned false reads as permanently
        // denied.
        assertEquals(PERMANENTLY_DENIED, state())

        app.grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // Foreground location alone stops short of LOCATION_ALWAYS.
        assertEquals(WHEN_IN_USE_ONLY, state())
        app.grantPermissions(ACCESS_BACKGROUND_LOCATION)
        assertEquals(GRANTED, state())
        undeclare(ACCESS_BACKGROUND_LOCATION)
        // An undeclared permission reports NOT_DECLARED even though it is granted.
        assertEquals(NOT_DECLARED, state())
    }

    @Test fun manifestPermissionsFollowApiLevels() {
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), LOCATION_WHEN_IN_USE.manifestPermissions())
        assertEquals(listOf(ACCESS_BACKGROUND_LOCATION), LOCATION_ALWAYS.manifestPermissions(29))
        // Below 29 there is no separate background permission, so LOCATION_ALWAYS maps to the
        // foreground pair.
        assertEquals(LOCATION_WHEN_IN_USE.manifestPermissions(), LOCATION_ALWAYS.manifestPermissions(28))
        assertEquals(listOf(ACTIVITY_RECOGNITION), DoorstepPermission.ACTIVITY_RECOGNITION.manifestPermissions(29))
        assertTrue(DoorstepPermission.ACTIVITY_RECOGNITION.manifestPermissions(28).isEmpty())
        assertEquals(listOf(BLUETOOTH_SCAN), DoorstepPermission.BLUETOOTH_SCAN.manifestPermissions(31))
        // Before 31 a scan needs BLUETOOTH_ADMIN plus fine location; in the same way,
        // NEARBY_WIFI_DEVICES falls back to fine location below 33.
        assertEquals(listOf(BLUETOOTH_ADMIN, ACCESS_FINE_LOCATION), DoorstepPermission.BLUETOOTH_SCAN.manifestPermissions(30))
        assertEquals(listOf(NEARBY_WIFI_DEVICES), DoorstepPermission.NEARBY_WIFI_DEVICES.manifestPermissions(33))
        assertEquals(listOf(ACCESS_FINE_LOCATION), DoorstepPermission.NEARBY_WIFI_DEVICES.manifestPermissions(32))
        assertEquals(listOf(POST_NOTIFICATIONS), NOTIFICATIONS.manifestPermissions())
        // Below 33 notifications map to no permission at all, which is why they are unavailable in
        // the request test.
        assertTrue(NOTIFICATIONS.manifestPermissions(32).isEmpty())
    }

    @Test fun fromWireNameTakesWireOrConstantNamesInAnyCase() {
        // Every permission's own wire name round-trips.
        DoorstepPermission.ALL.forEach { assertEquals(it, DoorstepPermission.fromWireName(it.wireName)) }
        // Surrounding spaces are trimmed and case is ignored, and the enum constant's name matches
        // as well.
        assertEquals(LOCATION_ALWAYS, DoorstepPermission.fromWireName(" LOCATIONALWAYS "))
        assertEquals(LOCATION_ALWAYS, DoorstepPermission.fromWireName("location_always"))
        // A blank name and an unknown name both give null rather than throwing.
        assertNull(DoorstepPermission.fromWireName(" "))
        assertNull(DoorstepPermission.fromWireName("camera"))
    }
}
