/*
 * Runs a foreground service that long-polls a notifications endpoint and posts each returned item
 * as a high-priority notification. onCreate registers both channels, promotes the service to the
 * foreground with an ongoing status notice, then launches loop on an IO coroutine scope that
 * onDestroy cancels. Each pass reads the key, base URL and the notif_after cursor from the shared
 * strips preferences, so edits made elsewhere take effect on the next pass. A 200 reply advances
 * the cursor, 401 deletes the key and stops the service, and any other failure waits with a
 * doubling backoff capped at one minute.
 */
package com.welbedor.strips

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.os.IBinder

import androidx.core.app.NotificationCompat

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * خدمة المراقبة بالخلفية: تستعلم المخدّم باستمرار (long-poll) عن تنبيهاتٍ جديدة
 * وتعرضها كإشعارات حتى والتطبيق مقفول. عند الفشل تنتظر بمهلة تتضاعف حتى دقيقة.
 */
class NotifyService : Service() {

    /**
     * SupervisorJob stops one failed child from cancelling the whole scope, and the IO dispatcher
     * suits the blocking HttpURLConnection calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lazy, because the service's Context cannot open preferences before it is attached.
     */
    private val prefs by lazy { getSharedPreferences("strips", MODE_PRIVATE) }

    override fun onCreate() {
        super.onCreate()
        // On Android 8 and later, channels must exist before notifications can target them, and
        // re-creating an existing channel id is harmless.
        channels(this)
        val openIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val serviceNotif = NotificationCompat.Builder(this, CH_SERVICE)
            .setSmallIcon(android.R.drawable.ic_lock_idle_charging)
            .setContentTitle("كهربا شغال في الخلفية")
            .setContentText("هيوصلك أي تنبيه من المشتركات حتى والتطبيق مقفول")
            .setOngoing(true)
            .setContentIntent(openIntent)
            .build()
        // startForeground must follow startForegroundService promptly, or the system stops the
        // app.
        startForeground(1, serviceNotif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        scope.launch { loop() }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and onCreate then
     * starts the loop again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    private suspend fun loop() {
        // Backoff in milliseconds grows 2s, 4s, 8s, 16s, 32s, then stays at the 60s cap.
        var backoff = 2_000L
        while (scope.isActive) {
            val key = prefs.getString("api_key", "") ?: ""
            val base = (prefs.getString("api_url", DEFAULT_API)
                ?: DEFAULT_API).trimEnd('/')
            // This is the same prefix check as BootReceiver, so a missing or cleared key ends the
            // service.
            if (!key.startsWith("kh_")) { stopSelf(); return }
            try {
                var after = prefs.getString("notif_after", null)
                // On the first run the cursor starts at the current time, so older alerts are
                // never shown.
                if (after == null) after = Instant.now().toString()
                val q = URLEncoder.encode(after, "UTF-8")
                // The 40s read timeout leaves room above the wait=25 passed to the server, so a
                // quiet poll is not cut off as a timeout.
                val conn = (URL("$base/api/public/v1/notifications?wait=25&after=$q")
                    .openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000; readTimeout = 40000
                    setRequestProperty("x-api-key", key)
                }
                when (conn.responseCode) {
                    200 -> {
                        val body = conn.inputStream.bufferedReader().use { it.readText() }
                        val arr = JSONObject(body).optJSONArray("data")
                        if (arr != null) {
                            for (i in 0 until arr.length()) {
                                val o = arr.getJSONObject(i)
                                // The id's hashCode serves as both notification id and
                                // PendingIntent request code, so an item delivered twice replaces
                                // its earlier notification.
                                show(o.optString("id").hashCode(),
                                    o.optString("title"), o.optString("body"),
                                    o.optString("kind"))
                                // After the loop, the cursor holds the last item's created_at, or
                                // keeps its old value if that field is absent.
                                after = o.optString("created_at", after)
                            }
                        }
                        // The cursor is saved even when no items arrive, which stores the initial
                        // current-time cursor on the first pass.
                        prefs.edit().putString("notif_after", after).apply()
                        backoff = 2_000L
                    }
                    // Removing the key stops this loop and stops BootReceiver from restarting the
                    // service until a new key is saved.
                    401 -> { prefs.edit().remove("api_key").apply(); conn.disconnect(); stopSelf(); return }
                    else -> throw Exception("HTTP ${conn.responseCode}").also { conn.disconnect() }
                }
            } catch (e: Exception) {
                // Every failure lands here, including parse errors and non-200 codes. delay is
                // cancellable, so onDestroy ends the wait.
                delay(backoff)
                backoff = (backoff * 2).coerceAtMost(60_000L)
            }
        }
    }

    private fun show(id: Int, title: String, text: String, kind: String) {
        val open = PendingIntent.getActivity(
            this, id, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val isBad = kind in setOf("offline", "cmd_failed", "high_load", "high_temp", "low_volt")
        val n = NotificationCompat.Builder(this, CH_ALERTS)
            .setSmallIcon(if (isBad) android.R.drawable.stat_notify_error
                else android.R.drawable.ic_lock_idle_charging)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        // The SecurityException is swallowed so that one failed post cannot reach the loop's
        // catch, which would skip the cursor save and trigger backoff.
        try { getSystemService(NotificationManager::class.java).notify(id, n) }
        catch (_: SecurityException) {}
    }

    override fun onDestroy() {
        // Cancelling the scope ends the loop at its next delay or isActive check.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val CH_ALERTS = "kahraba_alerts"
        const val CH_SERVICE = "kahraba_service"
        const val DEFAULT_API = "https://api.example"

        fun start(ctx: Context) { ctx.startForegroundService(Intent(ctx, NotifyService::class.java)) }
        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, NotifyService::class.java)) }

        /**
         * After creation, an app cannot raise a channel's importance, so these levels are fixed on
         * installed devices unless the channel ids change.
         */
        fun channels(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(CH_SERVICE, "مراقبة كهربا",
                    NotificationManager.IMPORTANCE_MIN)
            )
            nm.createNotificationChannel(
                NotificationChannel(CH_ALERTS, "تنبيهات المشتركات",
                    NotificationManager.IMPORTANCE_HIGH).apply {
                    enableVibration(true)
                }
            )
        }
    }
}
