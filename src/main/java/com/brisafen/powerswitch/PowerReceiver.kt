package com.brisafen.powerswitch

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Build

/**
 * PowerReceiver — turns the system's power broadcasts into start commands for [AlertService].
 *
 * [AlertService] registers it at run time for the charger and battery events; the manifest
 * declares it for BOOT_COMPLETED so the service starts and arms itself after a reboot.
 * The event travels in the "power_event" extra that AlertService.onStartCommand reads.
 */
class PowerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val event = when (intent.action) {
            Intent.ACTION_POWER_DISCONNECTED -> "disconnected"
            Intent.ACTION_POWER_CONNECTED    -> "connected"
            // BATTERY_CHANGED repeats on every level change, so only a full battery on the
            // charger becomes an event.
            Intent.ACTION_BATTERY_CHANGED    -> if (isFullWhileCharging(intent)) "battery_full" else return
            Intent.ACTION_BOOT_COMPLETED     -> "boot"
            else                             -> return
        }
        val svcIntent = Intent(context, AlertService::class.java).putExtra("power_event", event)
        // From Android O a service started from the background must go through
        // startForegroundService, and the service must then call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(svcIntent)
        } else {
            context.startService(svcIntent)
        }
    }

    private fun isFullWhileCharging(intent: Intent): Boolean {
        // Any nonzero plug type counts as being on the charger. A missing extra reads as 0, which
        // means unplugged.
        val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        val status  = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
        val level   = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale   = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // A battery counts as full if its status says FULL or its level has reached the scale. For
        // example, level 100 with scale 100 counts. The scale > 0 check keeps missing extras (both
        // -1) from ever counting.
        return plugged && (status == BatteryManager.BATTERY_STATUS_FULL || (scale > 0 && level >= scale))
    }
}
