/*
 * Holds the shared Robolectric harness and the service tests. PowerEvents sends a real broadcast
 * to the application and idles the main looper so the registered receivers run. It then hands each
 * start command they queued to one AlertService controller, because Robolectric records started
 * services instead of running them. Its @Before hook makes Robolectric's MediaPlayer accept the
 * raw alert sound and captures each player that is created. The other helpers read the
 * notification, the vibrator and the started activity. AlertServiceTest uses them to check the
 * foreground notification, the charger and battery alerts, the once-per-charging-session rule and
 * the start after boot.
 */
package com.brisafen.powerswitch

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import android.os.VibratorManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource

/** Sends system broadcasts and hands each start command that they make to the service. */
open class PowerEvents {
    protected val app = RuntimeEnvironment.getApplication()
    /**
     * Set by the create listener, so each new MediaPlayer replaces it. It stays null until the
     * service makes a player.
     */
    protected var player: MediaPlayer? = null

    @Before
    fun knowTheMedia() {
        // The host's part: Robolectric's MediaPlayer plays only media it has been told about.
        DataSource.setFileDescriptorTransform { _, offset -> "offset $offset" }
        // Every data source gets media info with duration 1000 and no preparation delay, so
        // prepare and start succeed at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Captures each player the code under test creates, so tests can inspect its shadow.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
    }

    @After
    fun forgetTheMedia() = DataSource.reset()

    /**
     * Only create() runs here. Start commands come from broadcast or from direct onStartCommand
     * calls.
     */
    protected fun startService(): ServiceController<AlertService> =
        Robolectric.buildService(AlertService::class.java).create()

    protected fun broadcast(service: ServiceController<AlertService>, intent: Intent) {
        app.sendBroadcast(intent)
        // The first idle delivers the broadcast to the registered receivers, which queue start
        // intents.
        shadowOf(Looper.getMainLooper()).idle()
        // generateSequence stops at the first null, so this drains every queued start intent into
        // the service, each with startId 1.
        generateSequence { shadowOf(app).nextStartedService }.forEach {
            service.get().onStartCommand(it, 0, 1)
        }
        // The second idle runs whatever the service posted while it handled the commands.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Scale is fixed at 100, so a level of 100 counts as full by level even when the status is not
     * FULL.
     */
    protected fun batteryChanged(level: Int, status: Int, plugged: Int) =
        Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, status)
            .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)

    /**
     * A getter, so each use builds a fresh intent.
     */
    protected val full get() = batteryChanged(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC)

    /**
     * Reads the text of the notification posted under NOTIFICATION_ID. It returns null when no
     * such notification exists.
     */
    protected fun notificationText(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(AlertService.NOTIFICATION_ID)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    protected fun vibrating() =
        shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator).isVibrating

    protected fun startedAlertType(): String? {
        // Consumes the next started activity and asserts it is AlertActivity. It returns null when
        // none was started.
        val started = shadowOf(app).nextStartedActivity ?: return null
        assertEquals(AlertActivity::class.java.name, started.component?.className)
        return started.getStringExtra("alert_type")
    }
}

@RunWith(RobolectricTestRunner::class)
class AlertServiceTest : PowerEvents() {

    @Test
    fun serviceRunsInTheForegroundListensAndStopsListeningOnDestroy() {
        val service = startService()
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(AlertService.NOTIFICATION_ID, shadowOf(service.get()).lastForegroundNotificationId)
        // The foreground notification must use the power_switch_channel, show the idle text, be
        // ongoing and open MainActivity when tapped.
        assertEquals("power_switch_channel", notification.channelId)
        assertEquals(app.getString(R.string.notification_text_idle), notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
        // START_STICKY even for a null intent, so the system may restart the service after a kill.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 1))

        // A connect followed by a disconnect must leave a charger alert active.
        broadcast(service, Intent(Intent.ACTION_POWER_CONNECTED))
        broadcast(service, Intent(Intent.ACTION_POWER_DISCONNECTED))
        assertTrue(service.get().isAlertActive)
        // Destroying the service ends the alert and unregisters its receiver, so a later
        // disconnect queues no start command.
        service.destroy()
        assertFalse(service.get().isAlertActive)
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun unpluggingRingsTheChargerAlert() {
        val service = startService()
        broadcast(service, Intent(Intent.ACTION_POWER_DISCONNECTED))

        val audio = app.getSystemService(AudioManager::class.java)
        // The alert raises the alarm stream to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        val shadowPlayer = shadowOf(player)
        assertTrue(shadowPlayer.isReallyPlaying)
        // The player loops on the alarm usage and plays the raw alert_sound resource.
        assertTrue(player!!.isLooping)
        assertEquals(AudioAttributes.USAGE_ALARM, shadowPlayer.audioAttributes.usage)
        val sound = app.resources.openRawResourceFd(R.raw.alert_sound)
        assertEquals(DataSource.toDataSource(sound.fileDescriptor, sound.startOffset, sound.length), shadowPlayer.dataSource)
        assertTrue(vibrating())
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(app.getString(R.string.notification_text_alert), notificationText())
        assertEquals("charger", startedAlertType())
    }

    @Test
    fun batteryFullWhileChargingRingsOncePerChargingSession() {
        val service = startService()
        // A charging broadcast at 80 of 100 is not full, so nothing rings.
        broadcast(service, batteryChanged(80, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC))
        assertFalse(service.get().isAlertActive)

        broadcast(service, full)
        assertEquals("battery", service.get().currentAlertType)
        assertEquals(app.getString(R.string.notification_text_battery_full), notificationText())
        assertEquals("battery", startedAlertType())

        // After dismissal, another full broadcast in the same charging session stays silent.
        service.get().dismissAlert()
        broadcast(service, full)
        assertFalse(service.get().isAlertActive)

        // The next unplug re-arms it.
        broadcast(service, Intent(Intent.ACTION_POWER_DISCONNECTED))
        // The disconnect rings a charger alert, which is dismissed. The connect then starts a new
        // session, in which full rings again.
        service.get().dismissAlert()
        broadcast(service, Intent(Intent.ACTION_POWER_CONNECTED))
        broadcast(service, full)
        assertEquals("battery", service.get().currentAlertType)
    }

    @Test
    fun onlyAFullBatteryOnTheChargerIsAnEvent() {
        val service = startService()
        // Plugged 0 means not on the charger, so even a level of 100 is no event.
        broadcast(service, batteryChanged(100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0))
        assertFalse(service.get().isAlertActive)
        // A full level counts even where the status still says charging.
        broadcast(service, batteryChanged(100, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB))
        assertEquals("battery", service.get().currentAlertType)
    }

    @Test
    fun bootStartsTheServiceArmed() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // The boot broadcast reaches PowerReceiver through the manifest and queues a start command
        // with power_event "boot".
        val boot = shadowOf(app).nextStartedService
        assertEquals(AlertService::class.java.name, boot.component?.className)
        assertEquals("boot", boot.getStringExtra("power_event"))

        // Builds the service with the boot intent and runs its start command. A boot alone must
        // not ring, but the service must then react to a disconnect.
        val service = Robolectric.buildService(AlertService::class.java, boot).create().startCommand(0, 1)
        assertFalse(service.get().isAlertActive)
        broadcast(service, Intent(Intent.ACTION_POWER_DISCONNECTED))
        assertEquals("charger", service.get().currentAlertType)
    }
}
