package com.brisafen.powerswitch

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * AlertService — the HEART of PowerSwitch.
 *
 * Lifecycle
 * ─────────
 * Runs as a **foreground service** and is re-started automatically if
 * killed (START_STICKY).
 *
 * Responsibilities
 * ────────────────
 * 1. Registers a [PowerReceiver] for charger and battery events.
 * 2. On disconnect or full battery → plays a loud alarm on
 *    [AudioManager.STREAM_ALARM] + vibrates the device.
 * 3. Launches [AlertActivity] full-screen.
 * 4. Handles [ACTION_DISMISS_ALERT] start commands to stop everything.
 * 5. Acquires a [PowerManager.WakeLock] so CPU stays alive during alert.
 *
 * The notification channel has IMPORTANCE_LOW to avoid sound on the channel
 * itself — the alarm sound is controlled manually via AudioManager.
 */
class AlertService : Service() {

    companion object {
        private const val TAG                = "PowerSwitch:Service"
        private const val CHANNEL_ID         = "power_switch_channel"
        private const val CHANNEL_NAME       = "Power Switch Monitor"
        const val NOTIFICATION_ID            = 1001
        const val ACTION_DISMISS_ALERT       = "com.brisafen.powerswitch.ACTION_DISMISS_ALERT"
        private const val WAKE_LOCK_TAG      = "PowerSwitch:WakeLock"
    }

    private lateinit var audioManager: AudioManager
    private lateinit var powerReceiver: PowerReceiver

    private var mediaPlayer: MediaPlayer? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var receiverRegistered = false
    /** User's alarm volume from before the alert raised it; restored on dismiss */
    private var savedAlarmVolume: Int? = null

    /** True while alarm is active — prevents double-trigger */
    var isAlertActive = false
        private set

    /** Type of the currently active alert: "charger" or "battery" */
    var currentAlertType: String = ""
        private set

    /** True after battery-full alert fires once; reset when the charger is unplugged */
    private var batteryFullAlertFired = false

    // ─────────────────────────────────────────────────────────────────────────
    // Lifecycle
    // ─────────────────────────────────────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate()")
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        createNotificationChannel()
        // Called in onCreate because a service started with startForegroundService must enter the
        // foreground promptly or the system stops it.
        startForeground(NOTIFICATION_ID, buildNotification(alert = false))
        registerPowerReceiver()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Re-show the foreground notification on every start
        startForeground(NOTIFICATION_ID, buildNotification(alert = isAlertActive))

        val action = intent?.action
        val event  = intent?.getStringExtra("power_event")
        Log.i(TAG, "onStartCommand action=$action event=$event flags=$flags")

        when {
            // ── User tapped the dismiss button ───────────────────────────────
            action == ACTION_DISMISS_ALERT -> dismissAlert()

            // ── Charger just disconnected ─────────────────────────────────────
            event == "disconnected" -> {
                // Each unplug re-arms the battery-full alert, so it rings at most once per
                // charging session.
                batteryFullAlertFired = false   // reset so battery-full can fire again
                if (!isAlertActive) {
                    currentAlertType = "charger"
                    showAlert()
                }
            }

            // ── Charger reconnected — auto-dismiss a still-active charger alert ──
            event == "connected" -> {
                // Only a charger alert is cleared by reconnecting; a battery alert stays until
                // dismissed.
                if (isAlertActive && currentAlertType == "charger") dismissAlert()
            }

            // ── Battery reached 100% while charging ───────────────────────────
            event == "battery_full" -> {
                // BATTERY_CHANGED can repeat many times at 100%, so the flag limits the alert to
                // the first one.
                if (!isAlertActive && !batteryFullAlertFired) {
                    batteryFullAlertFired = true
                    currentAlertType = "battery"
                    showAlert()
                }
            }

            // ── Boot received — protection is now armed ───────────────────────
            event == "boot" -> {
                Log.i(TAG, "Boot event - protection active")
            }

            // null intent = Android re-created the service after killing it (START_STICKY)
            intent == null -> {
                Log.i(TAG, "Service restarted by Android (null intent)")
            }
        }
        return START_STICKY   // Android will re-create this service if killed
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.w(TAG, "onDestroy()")
        // Stops sound, vibration and the wake lock if the service is destroyed mid-alert; it
        // returns at once when idle.
        dismissAlert()
        unregisterPowerReceiver()
    }

    override fun onBind(intent: Intent?): IBinder? = null   // unbound service

    // ─────────────────────────────────────────────────────────────────────────
    // Receiver registration
    // ─────────────────────────────────────────────────────────────────────────

    private fun registerPowerReceiver() {
        // registerPowerReceiver only runs from onCreate, and the flag keeps a second call from
        // registering twice.
        if (receiverRegistered) return
        powerReceiver = PowerReceiver()
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            addAction(Intent.ACTION_POWER_CONNECTED)
            // BATTERY_CHANGED is sticky and cannot be received by a manifest receiver, which is
            // why this runtime registration is needed.
            addAction(Intent.ACTION_BATTERY_CHANGED)   // for battery-full detection
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(powerReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(powerReceiver, filter)
        }
        receiverRegistered = true
        Log.i(TAG, "PowerReceiver registered (charger + battery events)")
    }

    private fun unregisterPowerReceiver() {
        if (receiverRegistered) {
            try { unregisterReceiver(powerReceiver) } catch (_: Exception) {}
            receiverRegistered = false
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Alert control
    // ─────────────────────────────────────────────────────────────────────────

    fun showAlert() {
        // Set first so events arriving while the alert is being set up see it as already active.
        isAlertActive = true
        Log.i(TAG, "showAlert() type=$currentAlertType")

        acquireWakeLock()
        startAlarm()
        startVibration()
        updateForegroundNotification(alert = true)

        // Launch full-screen Activity
        startActivity(Intent(this, AlertActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a service; SINGLE_TOP reuses an alert
            // already on top, and NO_HISTORY keeps it out of the back stack once the user leaves.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NO_HISTORY
            putExtra("alert_type", currentAlertType)
        })
    }

    // ── Alarm on STREAM_ALARM — plays even in silent / vibrate mode ───────────

    private fun startAlarm() {
        // Skips a second player while one is already ringing, so the existing one is never leaked.
        if (mediaPlayer?.isPlaying == true) return
        try {
            // Force alarm volume to max so even very low slider settings are heard
            val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            // The user's own alarm volume is kept and put back by dismissAlert.
            savedAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM)
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVol, 0)

            mediaPlayer = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                val afd = resources.openRawResourceFd(R.raw.alert_sound)
                setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                // The descriptor can be closed after setDataSource because MediaPlayer keeps its
                // own reference.
                afd.close()
                isLooping = true
                prepare()
                start()
            }
            Log.i(TAG, "Alarm started on STREAM_ALARM")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start alarm: ${e.message}")
        }
    }

    // ── Vibration ─────────────────────────────────────────────────────────────

    private fun startVibration() {
        try {
            // Pattern in ms: wait 0, buzz 800, pause 400, three times; repeat index 0 loops the
            // full 3.6 s cycle until cancel.
            val pattern  = longArrayOf(0, 800, 400, 800, 400, 800, 400)
            val effect   = VibrationEffect.createWaveform(pattern, 0) // 0 = repeat

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = getSystemService(VibratorManager::class.java)
                vm?.defaultVibrator?.vibrate(effect)
            } else {
                @Suppress("DEPRECATION")
                val v = getSystemService(VIBRATOR_SERVICE) as? Vibrator
                v?.vibrate(effect)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Vibration error: ${e.message}")
        }
    }

    private fun stopVibration() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                getSystemService(VibratorManager::class.java)?.defaultVibrator?.cancel()
            } else {
                @Suppress("DEPRECATION")
                (getSystemService(VIBRATOR_SERVICE) as? Vibrator)?.cancel()
            }
        } catch (_: Exception) {}
    }

    // ── Dismiss ───────────────────────────────────────────────────────────────

    fun dismissAlert() {
        if (!isAlertActive) return
        // Flags are cleared before releasing resources so a new event during teardown can start a
        // fresh alert.
        isAlertActive    = false
        currentAlertType = ""
        Log.i(TAG, "dismissAlert()")

        try {
            // release runs even when the player is not playing, since a failed prepare still
            // leaves it allocated.
            mediaPlayer?.apply { if (isPlaying) stop(); release() }
        } catch (_: Exception) {}
        mediaPlayer = null
        savedAlarmVolume?.let { audioManager.setStreamVolume(AudioManager.STREAM_ALARM, it, 0) }
        savedAlarmVolume = null

        stopVibration()

        // The timed wake lock may already have expired, so isHeld is checked to avoid releasing a
        // lock that is not held.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null

        updateForegroundNotification(alert = false)
        // Closes an open AlertActivity; only this app receives it.
        sendBroadcast(Intent(ACTION_DISMISS_ALERT).setPackage(packageName))
    }

    // ─────────────────────────────────────────────────────────────────────────
    // WakeLock
    // ─────────────────────────────────────────────────────────────────────────

    private fun acquireWakeLock() {
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // Each alert replaces the field with a new lock; this runs only when no alert is
            // active, so the old one was already released.
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                WAKE_LOCK_TAG
            ).apply {
                // Max 10 min — if never released, auto-releases to protect battery
                acquire(10 * 60 * 1000L)
            }
        } catch (e: Exception) {
            Log.e(TAG, "WakeLock error: ${e.message}")
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Notification helpers
    // ─────────────────────────────────────────────────────────────────────────

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW = no sound, no heads-up; we handle sound ourselves
            val ch = NotificationChannel(
                CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW
            ).apply {
                description            = "Power Switch background monitor"
                setShowBadge(false)
                lockscreenVisibility   = Notification.VISIBILITY_PUBLIC
            }
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(ch)
        }
    }

    private fun buildNotification(alert: Boolean): Notification {
        val title = getString(R.string.notification_title)
        val text  = when {
            // Reads currentAlertType, so it must be set before showAlert builds the alert
            // notification.
            alert && currentAlertType == "battery" ->
                getString(R.string.notification_text_battery_full)
            alert -> getString(R.string.notification_text_alert)
            else  -> getString(R.string.notification_text_idle)
        }

        // Tap opens MainActivity
        val pi = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_power)
            .setOngoing(true)
            .setContentIntent(pi)
            .setPriority(
                if (alert) NotificationCompat.PRIORITY_MAX
                else NotificationCompat.PRIORITY_LOW
            )
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    private fun updateForegroundNotification(alert: Boolean) {
        // Posting under the same id as startForeground replaces the foreground notification in
        // place.
        getSystemService(NotificationManager::class.java)
            ?.notify(NOTIFICATION_ID, buildNotification(alert))
    }
}
