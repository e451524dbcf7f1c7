/*
 * Builds a single vertical settings screen in code, filled from the "strips" preferences. Its
 * switch either saves the trimmed key and server address and starts NotifyService, or clears
 * alerts_on and stops it.
 */
package com.welbedor.strips

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

/** الشاشة الرئيسية: مفتاح الـ API وعنوان المخدّم وتشغيل التنبيهات. */
class MainActivity : Activity() {
    lateinit var key: EditText
    lateinit var url: EditText
    lateinit var alerts: Switch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val p = getSharedPreferences("strips", MODE_PRIVATE)
        key = EditText(this).apply { hint = "مفتاح الـ API"; setText(p.getString("api_key", "")) }
        url = EditText(this).apply { hint = "عنوان المخدّم"; setText(p.getString("api_url", "")) }
        val message = TextView(this)
        // isChecked is set before the listener is attached below, so restoring the saved state on
        // launch neither saves nor starts anything.
        alerts = Switch(this).apply {
            text = "التنبيهات"
            // On under the same condition that BootReceiver restarts the service on.
            isChecked = key.text.startsWith("kh_") && p.getBoolean("alerts_on", false)
        }
        alerts.setOnCheckedChangeListener { sw, on ->
            val k = key.text.toString().trim()
            if (!on) {
                p.edit().putBoolean("alerts_on", false).apply()
                NotifyService.stop(this)
            } else if (!k.startsWith("kh_")) {
                message.text = "المفتاح لازم يبدأ بـ kh_"
                // Resetting the switch fires this listener again with on false, which also saves
                // alerts_on false and calls NotifyService.stop.
                sw.isChecked = false
            } else {
                message.text = ""
                // The key is saved trimmed, so " kh_1 " is stored as "kh_1"; a blank address field
                // saves NotifyService.DEFAULT_API instead.
                p.edit().putString("api_key", k).putBoolean("alerts_on", true)
                    .putString("api_url", url.text.trim().ifEmpty { NotifyService.DEFAULT_API }.toString())
                    .apply()
                // Notification permission is requested only on API 33 and later, and the service
                // is started without waiting for the answer.
                if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(POST_NOTIFICATIONS) != PERMISSION_GRANTED)
                    requestPermissions(arrayOf(POST_NOTIFICATIONS), 1)
                NotifyService.start(this)
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(key); addView(url); addView(alerts); addView(message)
        })
    }
}
