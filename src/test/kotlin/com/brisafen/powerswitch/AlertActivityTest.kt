/*
 * Robolectric tests of the alert screen and its tie to AlertService. Each test drives the service
 * through the PowerEvents broadcast helper and opens AlertActivity from the intent the service
 * itself started, so the screen sees the extras the service sent. The tests check when the screen
 * closes and when it stays open, after plugging back in, after back, and after the dismiss button.
 * The player checked is the last MediaPlayer created, which PowerEvents captures.
 */
package com.brisafen.powerswitch

import android.app.KeyguardManager
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class AlertActivityTest : PowerEvents() {

    private fun openAlertScreen(intent: Intent): AlertActivity {
        // The screen comes up over the lock screen; Robolectric's keyguard, unlocked, fails a
        // dismiss request that has no callback.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // setup() runs the activity through create, start, resume and visible, so the texts,
        // animations and lock-screen flags exist when get() returns.
        return Robolectric.buildActivity(AlertActivity::class.java, intent).setup().get()
    }

    /**
     * Checks that all outputs of an alert are off: the last player is not playing, the vibrator is
     * still, the latest wake lock is released, and the notification shows the idle text again.
     */
    private fun assertSilent() {
        assertFalse(shadowOf(player).isReallyPlaying)
        assertFalse(vibrating())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(app.getString(R.string.notification_text_idle), notificationText())
    }

    @Test
    fun pluggingBackInStopsAChargerAlertAndClosesItsScreen() {
        val service = startService()
        broadcast(service, Intent(Intent.ACTION_POWER_DISCONNECTED))
        // nextStartedActivity takes the AlertActivity intent, with its alert_type, off the
        // application's queue of started activities.
        val screen = openAlertScreen(shadowOf(app).nextStartedActivity)

        // Plugging back in while the charger alert rings must end it: the service clears its
        // alert, goes silent and finishes the open screen.
        broadcast(service, Intent(Intent.ACTION_POWER_CONNECTED))
        assertFalse(service.get().isAlertActive)
        assertSilent()
        assertTrue(screen.isFinishing)

        // The connect rule covers only the charger alert: once a full battery has rung the battery
        // alert, a further connect leaves it as the current alert and still playing.
        service.get().dismissAlert()
        broadcast(service, full)
        broadcast(service, Intent(Intent.ACTION_POWER_CONNECTED))
        assertEquals("battery", service.get().currentAlertType)
        assertTrue(shadowOf(player).isReallyPlaying)
    }

    @Test
    fun dismissButtonStopsTheAlarmAndBackDoesNothing() {
        val audio = app.getSystemService(AudioManager::class.java)
        // The alarm stream starts at 2, so the final check shows that dismissing restores this
        // volume after the alert raised it.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        val service = startService()
        broadcast(service, Intent(Intent.ACTION_POWER_DISCONNECTED))
        val screen = openAlertScreen(shadowOf(app).nextStartedActivity)

        @Suppress("DEPRECATION")
        screen.onBackPressed()
        // Back is swallowed, so the alarm can only be stopped through the dismiss button.
        assertFalse(screen.isFinishing)

        // The button finishes the screen and sends ACTION_DISMISS_ALERT to AlertService as a start
        // command.
        screen.findViewById<Button>(R.id.btnDismiss).performClick()
        assertTrue(screen.isFinishing)
        val dismiss = shadowOf(app).nextStartedService
        assertEquals(AlertService::class.java.name, dismiss.component?.className)
        assertEquals(AlertService.ACTION_DISMISS_ALERT, dismiss.action)
        // Robolectric only records startService calls, so the test hands the recorded dismiss
        // intent to the live service itself, then idles the looper to run any work the service
        // posts.
        service.get().onStartCommand(dismiss, 0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(service.get().isAlertActive)
        assertSilent()
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    }

    @Test
    fun alertScreenShowsTheTextsOfItsTypeAndAnimates() {
        // Maps each alert_type extra to the title, subtitle, instruction and button strings it
        // should show. "charger" and a null extra expect the same strings, so a missing type falls
        // back to the charger texts.
        val texts = mapOf(
            "battery" to listOf(R.string.alert_title_battery, R.string.alert_subtitle_battery,
                R.string.alert_instruction_battery, R.string.btn_confirm_dismiss_battery),
            "charger" to listOf(R.string.alert_title, R.string.alert_subtitle,
                R.string.alert_instruction, R.string.btn_confirm_dismiss),
            null to listOf(R.string.alert_title, R.string.alert_subtitle,
                R.string.alert_instruction, R.string.btn_confirm_dismiss),
        )
        for ((type, expected) in texts) {
            // Each pass opens a fresh activity, so one type's texts cannot carry over into the
            // next pass.
            val screen = openAlertScreen(Intent(app, AlertActivity::class.java).putExtra("alert_type", type))
            val shown = listOf(R.id.tvAlertTitle, R.id.tvAlertSubtitle, R.id.tvAlertInstruction, R.id.btnDismiss)
                .map { screen.findViewById<TextView>(it).text.toString() }
            assertEquals(expected.map { app.getString(it) }, shown)
            // Both the icon and the title must carry an alpha animation once the screen is set up.
            assertTrue(screen.findViewById<android.view.View>(R.id.ivAlertIcon).animation is AlphaAnimation)
            assertTrue(screen.findViewById<TextView>(R.id.tvAlertTitle).animation is AlphaAnimation)
            // The screen must show over the lock screen and turn the display on.
            assertTrue(shadowOf(screen).showWhenLocked)
            assertTrue(shadowOf(screen).turnScreenOn)
        }
    }
}
