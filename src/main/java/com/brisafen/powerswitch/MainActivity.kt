/*
 * Guides the user through granting the overlay, notification and battery-optimisation permissions,
 * then starts AlertService and shows a status card of what is in place. startPermissionFlow begins
 * at the first missing step. The overlay launcher's callback moves on to notifications, the
 * notification callback always moves on to battery, and the battery step schedules a delayed
 * refresh and service start. onResume refreshes the card and auto-starts the service whenever
 * overlay and battery exemption are both granted. Every status read queries the system live, so
 * the card and the permission checks share no stored state.
 */
package com.brisafen.powerswitch

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    // ── Views ─────────────────────────────────────────────────────────────────
    private lateinit var tvProtectionBanner: TextView
    /**
     * These lateinit views are assigned in bindViews during onCreate. updateStatusCard reads them,
     * so calling it before onCreate has run would throw UninitializedPropertyAccessException.
     */
    private lateinit var tvStatusOverlay: TextView
    private lateinit var tvStatusBattery: TextView
    private lateinit var tvStatusService: TextView
    private lateinit var ivStatusOverlay: ImageView
    private lateinit var ivStatusBattery: ImageView
    private lateinit var ivStatusService: ImageView
    private lateinit var btnActivate: Button
    private lateinit var btnFixPermissions: Button
    private lateinit var tvWebsite: TextView

    // ── Permission flow ───────────────────────────────────────────────────────

    // Step 1 – overlay
    private val overlayPermLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Returns here after the user comes back from Settings.
        // Re-check after a short delay.
        lifecycleScope.launch {
            // The launcher's result code is ignored; the grant is judged only by re-reading
            // canDrawOverlays. The coroutine is tied to lifecycleScope, so it is cancelled if the
            // activity is destroyed during the delay.
            delay(200)
            updateStatusCard()
            // Advance to next step if overlay is now granted
            if (Settings.canDrawOverlays(this@MainActivity)) {
                // If overlay is still denied, the chain stops here and the user must tap Activate
                // or Fix Permissions again.
                requestNotificationPermission()
            }
        }
    }

    // Step 2 – notifications (Android 13+ only; silently skipped on older)
    private val notifPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // Whether granted or denied, advance to battery optimisation
        requestBatteryExemption()
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // bindViews must run before setupClickListeners, which attaches listeners to the bound
        // buttons.
        bindViews()
        setupClickListeners()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the activity, including coming back from the battery settings
        // screens, which are opened with plain startActivity and have no result callback.
        updateStatusCard()

        // Auto-start the service if both permissions are granted and it isn't
        // already running. This handles the case where a user grants
        // permissions and returns to the app.
        if (allPermissionsGranted() && !isServiceRunning()) {
            // allPermissionsGranted does not include notifications, so the service can start here
            // even if POST_NOTIFICATIONS was denied.
            startAlertService()
        }
    }

    // ── View wiring ───────────────────────────────────────────────────────────

    private fun bindViews() {
        tvProtectionBanner  = findViewById(R.id.tvProtectionBanner)
        tvStatusOverlay     = findViewById(R.id.tvStatusOverlay)
        tvStatusBattery     = findViewById(R.id.tvStatusBattery)
        tvStatusService     = findViewById(R.id.tvStatusService)
        ivStatusOverlay     = findViewById(R.id.ivStatusOverlay)
        ivStatusBattery     = findViewById(R.id.ivStatusBattery)
        ivStatusService     = findViewById(R.id.ivStatusService)
        btnActivate         = findViewById(R.id.btnActivate)
        btnFixPermissions   = findViewById(R.id.btnFixPermissions)
        tvWebsite           = findViewById(R.id.tvWebsite)
    }

    private fun setupClickListeners() {
        btnActivate.setOnClickListener {
            // With overlay and battery exemption granted, the notification request is skipped
            // entirely.
            if (allPermissionsGranted()) {
                startAlertService()
            } else {
                startPermissionFlow()
            }
        }

        btnFixPermissions.setOnClickListener {
            // Always restarts from the first missing permission rather than from a fixed step.
            startPermissionFlow()
        }

        tvWebsite.setOnClickListener {
            // startActivity throws ActivityNotFoundException when nothing can handle the view
            // intent; that failure is caught and reported with a toast.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://powerswitch-vendor.example")))
            } catch (e: Exception) {
                showToast("Could not open browser")
            }
        }
    }

    // ── Permission flow ───────────────────────────────────────────────────────

    /**
     * Walks the user through each permission in order.
     * Each step's result triggers the next step automatically via the launchers above.
     */
    private fun startPermissionFlow() {
        // Branches are checked in order, and only the first missing one runs; its callback
        // continues the chain. For example, on API 33 with overlay and notifications granted but
        // no battery exemption, the third branch fires. When nothing is missing, the service
        // starts directly.
        when {
            !Settings.canDrawOverlays(this) -> requestOverlayPermission()
            needsNotificationPermission()   -> requestNotificationPermission()
            !isBatteryOptimisationExempt()  -> requestBatteryExemption()
            else                            -> startAlertService()
        }
    }

    // Overlay ─────────────────────────────────────────────────────────────────

    private fun requestOverlayPermission() {
        showToast("Please allow 'Display over other apps' for Power Switch")
        // The package: URI opens the overlay settings page for this app rather than the full list.
        overlayPermLauncher.launch(
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName"),
            )
        )
    }

    // Notifications (Android 13+) ─────────────────────────────────────────────

    private fun needsNotificationPermission(): Boolean {
        // Below API 33, notifications need no runtime grant, so this returns false and the step is
        // skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        return ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED
    }

    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // notifPermLauncher's callback goes on to the battery step whether the user allows or
            // denies.
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Not needed on older versions — skip to battery
            requestBatteryExemption()
        }
    }

    // Battery optimisation ────────────────────────────────────────────────────

    private fun requestBatteryExemption() {
        // When already exempt, no screen is shown and only the delayed check below runs.
        if (!isBatteryOptimisationExempt()) {
            showToast("Please disable battery optimisation so Power Switch always runs")
            try {
                startActivity(
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName"),
                    )
                )
            } catch (e: Exception) {
                // Fallback: generic battery settings screen
                try {
                    // Used when the per-app request screen cannot be opened; this shows the
                    // general optimisation list instead.
                    startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                } catch (e2: Exception) {
                    showToast("Please disable battery optimisation manually in Settings")
                }
            }
        }

        // After battery step, wait briefly then refresh and start service if ready
        lifecycleScope.launch {
            // This coroutine starts right after the settings screen is launched, not after the
            // user returns. If the exemption is not yet granted after 400 ms, nothing starts here,
            // and onResume catches the later return.
            delay(400)
            updateStatusCard()
            // Can run even when the service is already running; starting a running service sends
            // it another start command rather than creating a second instance.
            if (allPermissionsGranted()) startAlertService()
        }
    }

    // ── Service management ────────────────────────────────────────────────────

    private fun startAlertService() {
        try {
            val intent = Intent(this, AlertService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26, a service started this way must call startForeground soon, or the
                // system stops it.
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        } catch (e: Exception) {
            // Start failures are not rethrown; the user sees the exception message in a toast, and
            // the card refresh below still runs.
            showToast("Failed to start service: ${e.message}")
        }

        // Refresh the status card after a short delay
        lifecycleScope.launch {
            // The delay gives the service time to appear in ActivityManager's running list before
            // the card re-reads it.
            delay(500)
            updateStatusCard()
        }
    }

    // ── Status card ───────────────────────────────────────────────────────────

    fun updateStatusCard() {

        // Each call re-queries all three states live; nothing is cached between refreshes.
        val overlayGranted = Settings.canDrawOverlays(this)
        val batteryExempt  = isBatteryOptimisationExempt()
        val serviceRunning = isServiceRunning()
        // Unlike allPermissionsGranted, this also requires the running service. So permissions can
        // all be granted while the banner still reads not protected, until the service is found
        // running.
        val allGood        = overlayGranted && batteryExempt && serviceRunning

        // Overlay permission row
        setStatusRow(
            ivStatusOverlay,
            tvStatusOverlay,
            granted   = overlayGranted,
            okRes     = R.string.status_overlay_ok,
            missingRes = R.string.status_overlay_missing,
        )

        // Battery exemption row
        setStatusRow(
            ivStatusBattery,
            tvStatusBattery,
            granted   = batteryExempt,
            okRes     = R.string.status_battery_ok,
            missingRes = R.string.status_battery_missing,
        )

        // Service row
        setStatusRow(
            ivStatusService,
            tvStatusService,
            granted   = serviceRunning,
            okRes     = R.string.status_service_ok,
            missingRes = R.string.status_service_missing,
        )

        // Hero banner + primary button
        if (allGood) {
            tvProtectionBanner.text = getString(R.string.banner_protected)
            tvProtectionBanner.setTextColor(ContextCompat.getColor(this, R.color.neon_blue))
            btnActivate.text = getString(R.string.btn_protection_active)
            // Disabling Activate while fully protected prevents repeated start requests from the
            // button.
            btnActivate.isEnabled = false
            btnFixPermissions.visibility = View.GONE
        } else {
            tvProtectionBanner.text = getString(R.string.banner_not_protected)
            tvProtectionBanner.setTextColor(ContextCompat.getColor(this, R.color.neon_orange))
            btnActivate.text = getString(R.string.btn_activate)
            btnActivate.isEnabled = true
            // Show "Fix Permissions" whenever protection is not fully active
            btnFixPermissions.visibility = View.VISIBLE
        }
    }

    /**
     * Updates a single status row's icon and label text.
     */
    private fun setStatusRow(
        icon: ImageView,
        label: TextView,
        granted: Boolean,
        @StringRes okRes: Int,
        @StringRes missingRes: Int,
    ) {
        icon.setImageResource(
            if (granted) R.drawable.ic_check else R.drawable.ic_warning
        )
        // The icon and the text are chosen from the same flag, so a row never mixes a check icon
        // with the missing text.
        label.text = getString(if (granted) okRes else missingRes)
    }

    // ── Permission helpers ────────────────────────────────────────────────────

    private fun allPermissionsGranted(): Boolean =
        Settings.canDrawOverlays(this) && isBatteryOptimisationExempt()

    private fun isBatteryOptimisationExempt(): Boolean {
        // Battery exemption is read per package name from PowerManager on every call.
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    /**
     * getRunningServices is deprecated; on API 26 and later it still reports the caller's own
     * services, which is all this lookup needs.
     */
    @Suppress("DEPRECATION")
    private fun isServiceRunning(): Boolean {
        return try {
            val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Int.MAX_VALUE removes the result limit, and the match is by fully qualified class
            // name.
            manager.getRunningServices(Int.MAX_VALUE).any {
                it.service.className == AlertService::class.java.name
            }
        } catch (e: Exception) {
            // Any failure to query is treated as not running, which leaves the card in the
            // not-protected state.
            false
        }
    }

    // ── Utility ───────────────────────────────────────────────────────────────

    private fun showToast(msg: String) =
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
