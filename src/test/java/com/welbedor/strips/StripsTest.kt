/*
 * Checks under Robolectric when the boot receiver and the screen start or stop NotifyService. It
 * also drives a running service against a local AlertServer that accepts only kh_good, waiting on
 * the notifications and saved preferences that the service's background work changes.
 */
package com.welbedor.strips

import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AlertServer

@RunWith(RobolectricTestRunner::class)
class StripsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("strips", 0)
    /**
     * Port 0 lets the system pick a free port, which url then reads back.
     */
    private val server = AlertServer(0, "kh_good")
    private val url = "http://127.0.0.1:${server.port}/api/public/v1/notifications"
    /**
     * Each read takes the next queued start intent, so it reflects only starts since the previous
     * read and gives null when there are none.
     */
    private val started get() = shadowOf(app).nextStartedService?.component?.className

    @After fun stop() = server.stop()

    private fun boot(key: String): String? {
        // commit writes synchronously so the receiver sees the values, and idling the main looper
        // then delivers the boot broadcast before started is read.
        prefs.edit().putString("api_key", key).putBoolean("alerts_on", true).commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        return started
    }

    @Test fun bootRestartsServiceOnlyForKhKey() {
        assertEquals(NotifyService::class.java.name, boot("kh_123"))
        // alerts_on is still true, but a key without the kh_ prefix must queue no start.
        assertNull(boot("abc"))
    }

    @Test fun screenSwitchSavesKeyAndStartsAndStopsService() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen.key.setText("kh_1")
        // Port 9 is only a saved value here; the service is never created, so nothing connects to
        // it.
        screen.url.setText("http://127.0.0.1:9")
        screen.alerts.performClick()
        assertEquals("http://127.0.0.1:9", prefs.getString("api_url", null))
        assertTrue(prefs.getString("api_key", null) == "kh_1" && prefs.getBoolean("alerts_on", false))
        assertEquals(NotifyService::class.java.name, started)
        screen.alerts.performClick()
        assertFalse(prefs.getBoolean("alerts_on", true))
        assertNotNull(shadowOf(app).nextStoppedService)
        screen.key.setText("abc")
        // With "abc" the listener turns the switch back off and queues no start, so started is
        // null.
        screen.alerts.performClick()
        assertFalse(screen.alerts.isChecked)
        assertNull(started)
    }

    /** Starts the service as the app does, then creates it as the system would. */
    private fun start(key: String): NotifyService {
        // api_url is the server root and the cursor starts at now, so only alerts posted
        // afterwards count.
        prefs.edit().putString("api_key", key).putString("api_url", url.substringBefore("/api"))
            .putString("notif_after", Instant.now().toString()).commit()
        NotifyService.start(app)
        return Robolectric.buildService(NotifyService::class.java, shadowOf(app).nextStartedService).create().get()
    }

    /**
     * Posts one alert with the accepted key and returns the stored alert, including its
     * created_at.
     */
    private fun post(title: String, kind: String) = (URL(url).openConnection() as HttpURLConnection).run {
        doOutput = true; setRequestProperty("x-api-key", "kh_good")
        outputStream.write("""{"title":"$title","body":"$title!","kind":"$kind"}""".toByteArray())
        JSONObject(inputStream.reader().readText())
    }

    private fun waitFor(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // Polls every 50 ms for up to 20 s, and the final assertTrue re-checks so that a timeout
        // fails the test.
        while (!ok() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(ok())
    }

    @Test fun alertsBecomeNotificationsAndMoveTheCursor() {
        val service = start("kh_good")
        assertNotNull(shadowOf(service).lastForegroundNotification)
        post("a", "offline")
        val cursor = post("b", "back").getString("created_at")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val shown = { nm.allNotifications.filter { it.channelId == NotifyService.CH_ALERTS }
            .associateBy { it.extras.getString(EXTRA_TITLE) } }
        // Once both alerts show on the alerts channel, the cursor must land on b's created_at, the
        // later of the two.
        waitFor { shown().size == 2 && prefs.getString("notif_after", null) == cursor }
        assertEquals("a!", shown()["a"]!!.extras.getString(EXTRA_TEXT))
        assertEquals(android.R.drawable.stat_notify_error, shown()["a"]!!.smallIcon.resId)
        assertEquals(android.R.drawable.ic_lock_idle_charging, shown()["b"]!!.smallIcon.resId)
        service.onDestroy()
    }

    @Test fun refusedKeyIsDroppedAndServiceStops() {
        val service = start("kh_bad")
        // The stub answers kh_bad with 401, and the test expects the key to be removed and the
        // service to stop itself.
        waitFor { !prefs.contains("api_key") && shadowOf(service).isStoppedBySelf }
        service.onDestroy()
    }
}
