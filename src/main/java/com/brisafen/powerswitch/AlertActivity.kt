package com.brisafen.powerswitch

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * AlertActivity — full-screen overlay shown when the charger is unplugged
 * or the battery is full.
 *
 * It stays on top of other screens until the user taps the dismiss button,
 * which sends a dismiss action to the service and closes this activity.
 *
 * Security decisions:
 *  - [onBackPressed] is overridden to do nothing (prevents escape)
 *  - FLAG_KEEP_SCREEN_ON prevents screen from sleeping
 *  - On API 27+ we use [setShowWhenLocked] + [setTurnScreenOn] to appear
 *    over the lock screen
 */
class AlertActivity : AppCompatActivity() {

    private var alertType: String = "charger"

    private val dismissReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A dismiss broadcast closes this screen without sending anything back to the service,
            // unlike the button, which also stops the alarm.
            if (intent.action == AlertService.ACTION_DISMISS_ALERT) finishAlert()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // API 27+ : show over lock-screen + wake screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            // Asks the system to drop the keyguard; the null callback means the outcome is not
            // observed.
            getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(this, null)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }

        // FLAG_KEEP_SCREEN_ON is set here for every API level; below 27 it is also in the combined
        // flags above, which is harmless.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Lock-screen and screen-on requests are made before super.onCreate and setContentView so
        // they apply to the window as it is first shown.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.alert_overlay)

        // Read alert type passed from AlertService
        alertType = intent?.getStringExtra("alert_type") ?: "charger"

        setupUI()

        // Listen for dismiss signal
        val filter = IntentFilter(AlertService.ACTION_DISMISS_ALERT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(dismissReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(dismissReceiver, filter)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is registered near the end of onCreate, so an early failure can leave
        // nothing to unregister; the catch keeps onDestroy from throwing in that case.
        try { unregisterReceiver(dismissReceiver) } catch (_: Exception) {}
    }

    /** Prevent back-button from escaping the alert. User MUST acknowledge. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // intentionally empty — do nothing
    }

    private fun setupUI() {
        // Pick texts based on alert type
        val tvTitle      = findViewById<TextView>(R.id.tvAlertTitle)
        val tvSubtitle   = findViewById<TextView>(R.id.tvAlertSubtitle)
        val tvInstruct   = findViewById<TextView>(R.id.tvAlertInstruction)
        val btnDismiss   = findViewById<Button>(R.id.btnDismiss)

        // Any alert_type other than "battery", including a missing extra, falls back to the
        // charger texts.
        if (alertType == "battery") {
            tvTitle?.text    = getString(R.string.alert_title_battery)
            tvSubtitle?.text = getString(R.string.alert_subtitle_battery)
            tvInstruct?.text = getString(R.string.alert_instruction_battery)
            btnDismiss?.text = getString(R.string.btn_confirm_dismiss_battery)
        } else {
            tvTitle?.text    = getString(R.string.alert_title)
            tvSubtitle?.text = getString(R.string.alert_subtitle)
            tvInstruct?.text = getString(R.string.alert_instruction)
            btnDismiss?.text = getString(R.string.btn_confirm_dismiss)
        }

        // ── Flashing warning-icon ─────────────────────────────────────
        val warningIcon = findViewById<ImageView>(R.id.ivAlertIcon)
        // Every view lookup is null-checked so a layout without one of these ids still opens
        // without crashing.
        warningIcon?.let {
            // Alpha swings between 0.15 and 1.0 every 700 ms, reversing, so one full flash cycle
            // takes 1.4 s.
            val flashAnim = AlphaAnimation(0.15f, 1.0f).apply {
                duration = 700
                repeatCount = Animation.INFINITE
                repeatMode = Animation.REVERSE
            }
            it.startAnimation(flashAnim)
        }

        // ── Pulsing title ─────────────────────────────────────────────
        tvTitle?.let {
            // Shorter and shallower than the icon flash: 0.4 to 1.0 over 400 ms, an 800 ms round
            // trip.
            val pulseAnim = AlphaAnimation(0.4f, 1.0f).apply {
                duration = 400
                repeatCount = Animation.INFINITE
                repeatMode = Animation.REVERSE
            }
            it.startAnimation(pulseAnim)
        }

        // ── Dismiss button ────────────────────────────────────────────
        btnDismiss?.setOnClickListener {
            val svcIntent = Intent(this, AlertService::class.java).apply {
                action = AlertService.ACTION_DISMISS_ALERT
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 an explicit start while in the background must use
                // startForegroundService; the service calls startForeground on every command,
                // which meets that requirement.
                startForegroundService(svcIntent)
            } else {
                startService(svcIntent)
            }
            // The service is told to stop before this screen closes, so the alarm does not keep
            // playing behind a finished activity.
            finishAlert()
        }
    }

    private fun finishAlert() {
        // Clean up animations
        findViewById<View>(R.id.ivAlertIcon)?.clearAnimation()
        findViewById<View>(R.id.tvAlertTitle)?.clearAnimation()
        // Animations are cleared before finish so the infinite repeats stop with the screen.
        finish()
    }
}
