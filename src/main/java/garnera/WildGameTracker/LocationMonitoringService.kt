/*
 * Runs as a foreground service that asks the GPS and network providers for a fix every second and
 * rebroadcasts each fix inside the app. onStartCommand sets the running flag, posts the ongoing
 * notification and registers the service as the listener. onDestroy unregisters it and clears the
 * flag. The flag lives in the companion, so isRunning reports on whichever instance last started
 * or stopped.
 */
package garnera.WildGameTracker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Foreground service that asks for GPS and network fixes and broadcasts each one, within the app,
 * under locationAction() with the Location in EXTRA_LOCATION.
 */
class LocationMonitoringService : Service(), LocationListener {

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        running = true
        // The service goes foreground before it asks for updates, so the ongoing notification is
        // up the whole time fixes are being requested.
        startForeground(NOTIFICATION_ID, buildNotification())
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Each provider is tried on its own. A missing permission or an absent provider is logged,
        // and the other provider is still requested, so the service may run with one source of
        // fixes or none.
        for (provider in arrayOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                // A minimum distance of 0 means fixes come by time alone, whether or not the
                // device moves.
                locationManager.requestLocationUpdates(provider, INTERVAL_MS, 0f, this)
            } catch (e: SecurityException) {
                Log.e("LocationService", "No location permission for $provider")
            } catch (e: IllegalArgumentException) {
                Log.e("LocationService", "No provider $provider")
            }
        }
        // START_STICKY asks the system to restart the service after it is killed, possibly with a
        // null intent, which this method never reads.
        return START_STICKY
    }

    override fun onLocationChanged(location: Location) {
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(Intent(locationAction()).putExtra(EXTRA_LOCATION, location))
    }

    override fun onDestroy() {
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        // One listener holds both providers, so the single removeUpdates above stops both of them
        // before the flag is cleared.
        running = false
        super.onDestroy()
    }

    // The notification that tells the user that location, and so route tracking, is on.
    private fun buildNotification(): Notification {
        // Android 8 and later need a notification channel. Creating one with an existing id
        // creates no second channel, so repeated starts are fine.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Location tracking", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            Notification.Builder(this)
        }
        return builder.setContentTitle(getString(R.string.app_name))
            .setContentText("Location tracking is on.")
            .setSmallIcon(R.drawable.stake)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val EXTRA_LOCATION = "location"
        private const val CHANNEL_ID = "location_tracking"
        private const val NOTIFICATION_ID = 1
        private const val INTERVAL_MS = 1000L
        /**
         * This flag belongs to the companion rather than to one instance, so it outlives the
         * service object that set it.
         */
        private var running = false

        fun isRunning(): Boolean = running

        fun locationAction(): String = "garnera.WildGameTracker.LOCATION_UPDATE"
    }
}
