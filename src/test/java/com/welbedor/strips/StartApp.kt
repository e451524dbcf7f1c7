/*
 * Runs the app by hand against a local AlertServer. It opens the launcher activity, enters the key
 * and address, flips the alerts switch and creates the started service itself. Then it prints the
 * title and text of each new notification for a while.
 */
package com.welbedor.strips

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AlertServer

/** Starts the app on its host here, against the stub alerts server, and prints its notifications. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun run() {
        // The key, port and run length come from system properties, defaulting to kh_demo, 8080
        // and 120 seconds.
        val key = System.getProperty("key", "kh_demo")
        val server = AlertServer(Integer.getInteger("port", 8080), key)
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val cls = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        // The cast fails if the manifest's launcher activity is not MainActivity.
        val screen = Robolectric.buildActivity(cls, launch).setup().get() as MainActivity
        screen.key.setText(key)
        screen.url.setText("http://127.0.0.1:${server.port}")
        screen.alerts.performClick()
        // The system's part: create the started service.
        Robolectric.buildService(NotifyService::class.java, shadowOf(app).nextStartedService).create()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val seen = mutableSetOf<Notification>()
        val end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 120)
        while (System.currentTimeMillis() < end) {
            // seen.add is true only for a notification not yet in the set, so each one is printed
            // once across the 200 ms polls.
            for (n in nm.allNotifications.filter { seen.add(it) })
                println(n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT))
            Thread.sleep(200)
        }
        server.stop()
    }
}
