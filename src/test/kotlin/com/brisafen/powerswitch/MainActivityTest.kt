/*
 * Robolectric tests of the status screen. Each test sets three conditions through shadows: the
 * overlay grant, the battery-optimisation exemption, and whether AlertService is listed as
 * running. It then launches a fresh MainActivity from the launcher intent and checks the icons,
 * texts, buttons and whatever gets started. The permission-flow tests follow one activity through
 * the overlay, notification and battery steps. They feed results back through the shadow and
 * advance the main looper clock so delayed steps run. Started services and activities are read
 * from queues, so some tests clear a queue first to isolate the step they check.
 */
package com.brisafen.powerswitch

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Sets all three conditions on each call, so a later call fully replaces an earlier one.
     * serviceRunning defaults to false, which leaves the running-services list empty.
     */
    private fun grant(overlay: Boolean, battery: Boolean, serviceRunning: Boolean = false) {
        ShadowSettings.setCanDrawOverlays(overlay)
        shadowOf(app.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(app.packageName, battery)
        // A RunningServiceInfo naming AlertService, listed only when serviceRunning is true.
        val running = ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, AlertService::class.java)
        }
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setServices(if (serviceRunning) listOf(running) else emptyList())
    }

    /** Starts the app as Android's launcher does: the manifest's launcher activity. */
    private fun launch(): MainActivity {
        // Resolves the manifest's launcher activity. The assert fails if that is not MainActivity.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component?.className)
        return Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
    }

    /**
     * Advances the main looper clock by ms, which runs posts delayed up to that time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * createdFromResId gives the drawable resource an ImageView was set from, so icons can be
     * compared by id.
     */
    private fun iconOf(activity: Activity, id: Int) =
        shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun statusScreenShowsWhatIsMissingAndWhenAllHolds() {
        // With nothing granted, every row shows the warning icon, the banner reads not protected
        // in orange, and the fix button is visible.
        grant(overlay = false, battery = false)
        var activity = launch()
        val rows = listOf(R.id.ivStatusOverlay, R.id.ivStatusBattery, R.id.ivStatusService)
        rows.forEach { assertEquals(R.drawable.ic_warning, iconOf(activity, it)) }
        assertEquals(app.getString(R.string.status_overlay_missing), activity.findViewById<TextView>(R.id.tvStatusOverlay).text)
        assertEquals(app.getString(R.string.status_service_missing), activity.findViewById<TextView>(R.id.tvStatusService).text)
        var banner = activity.findViewById<TextView>(R.id.tvProtectionBanner)
        assertEquals(app.getString(R.string.banner_not_protected), banner.text)
        assertEquals(ContextCompat.getColor(app, R.color.neon_orange), banner.currentTextColor)
        assertTrue(activity.findViewById<Button>(R.id.btnActivate).isEnabled)
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.btnFixPermissions).visibility)

        // A new launch is needed, because the screen reads the conditions when it is created and
        // resumed.
        grant(overlay = true, battery = true, serviceRunning = true)
        // With everything granted and the service running, every row shows a check, the banner
        // turns blue, activate is disabled, and the fix button is gone.
        activity = launch()
        rows.forEach { assertEquals(R.drawable.ic_check, iconOf(activity, it)) }
        assertEquals(app.getString(R.string.status_battery_ok), activity.findViewById<TextView>(R.id.tvStatusBattery).text)
        banner = activity.findViewById(R.id.tvProtectionBanner)
        assertEquals(app.getString(R.string.banner_protected), banner.text)
        assertEquals(ContextCompat.getColor(app, R.color.neon_blue), banner.currentTextColor)
        val activate = activity.findViewById<Button>(R.id.btnActivate)
        assertEquals(app.getString(R.string.btn_protection_active), activate.text)
        assertFalse(activate.isEnabled)
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.btnFixPermissions).visibility)
    }

    @Test
    fun activateStartsTheServiceOrAsksForTheOverlay() {
        grant(overlay = true, battery = true)
        var activity = launch()
        // A launch with both grants already starts the service on resume, as
        // resumeStartsTheServiceOnlyWhenGrantedAndNotRunning shows, so the queue is cleared to
        // isolate the click.
        shadowOf(app).clearStartedServices()
        activity.findViewById<Button>(R.id.btnActivate).performClick()
        assertEquals(AlertService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        grant(overlay = false, battery = false)
        activity = launch()
        activity.findViewById<Button>(R.id.btnActivate).performClick()
        // Without the overlay grant, the click starts no service and opens the overlay settings
        // for this package, for a result.
        assertNull(shadowOf(app).nextStartedService)
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.action)
        assertEquals(Uri.parse("package:${app.packageName}"), asked.data)
    }

    @Test
    fun permissionFlowWalksOverlayNotificationsAndBatteryThenStartsTheService() {
        grant(overlay = false, battery = false)
        val activity = launch()
        activity.findViewById<Button>(R.id.btnFixPermissions).performClick()
        // The first step asks for the overlay grant.
        val overlay = shadowOf(activity).nextStartedActivityForResult

        // Back from the overlay screen with the grant: the notification request follows.
        grant(overlay = true, battery = false)
        // The result code is CANCELED, yet the flow moves on, so it depends on the rechecked grant
        // and not on the result code.
        shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null)
        // The notification request is posted with a delay, and 200 ms covers it.
        idle(200)
        val notif = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), notif.requestedPermissions.toList())

        // Denied or not, the battery exemption request comes next.
        activity.onRequestPermissionsResult(notif.requestCode, notif.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val battery = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals(Uri.parse("package:${app.packageName}"), battery.data)

        grant(overlay = true, battery = true)
        // The service start also runs after a delay. With all grants in place, 400 ms of idling
        // must start it.
        shadowOf(app).clearStartedServices()
        idle(400)
        assertEquals(AlertService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun batteryRequestSkipsGrantedStepsAndFallsBackToTheListThenAToast() {
        grant(overlay = true, battery = false)
        // With the overlay and notifications already granted, the fix button skips straight to the
        // battery step and requests no permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch()
        // checkActivities(true) makes startActivity fail when no activity resolves the intent, so
        // the direct exemption request fails.
        shadowOf(app).checkActivities(true)
        val list = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        // Only the optimisation settings list resolves, so the flow falls back to it.
        shadowOf(app.packageManager).addResolveInfoForIntent(list, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.android.settings"; name = "Battery" }
        })
        activity.findViewById<Button>(R.id.btnFixPermissions).performClick()
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Once the list no longer resolves either, nothing starts and a toast asks the user to
        // disable battery optimisation by hand.
        shadowOf(app.packageManager).removeResolveInfosForIntent(list, "com.android.settings")
        activity.findViewById<Button>(R.id.btnFixPermissions).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("Please disable battery optimisation manually in Settings", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun websiteLinkOpensTheBrowserOrToasts() {
        grant(overlay = false, battery = false)
        val activity = launch()
        // The website text opens an ACTION_VIEW intent for the site.
        activity.findViewById<TextView>(R.id.tvWebsite).performClick()
        val browse = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals(Uri.parse("https://powerswitch-vendor.example"), browse.data)

        // When no browser resolves, the click shows a toast instead of failing.
        shadowOf(app).checkActivities(true)
        activity.findViewById<TextView>(R.id.tvWebsite).performClick()
        assertEquals("Could not open browser", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun resumeStartsTheServiceOnlyWhenGrantedAndNotRunning() {
        // On resume, the service is started only when both grants hold and AlertService is not
        // already listed as running.
        grant(overlay = true, battery = true)
        launch()
        assertEquals(AlertService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        grant(overlay = true, battery = true, serviceRunning = true)
        launch()
        assertNull(shadowOf(app).nextStartedService)
        grant(overlay = true, battery = false)
        launch()
        assertNull(shadowOf(app).nextStartedService)
    }
}
