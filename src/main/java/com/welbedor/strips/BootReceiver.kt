/*
 * Restarts the background notification service after the device boots, but only if a stored key
 * starting with kh_ exists and alerts are switched on.
 */
package com.welbedor.strips

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** بعد إعادة التشغيل يعيد تشغيل المراقبة تلقائياً لو مفعّلة. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val p = ctx.getSharedPreferences("strips", Context.MODE_PRIVATE)
        if ((p.getString("api_key", "") ?: "").startsWith("kh_") &&
            p.getBoolean("alerts_on", false)) {
            NotifyService.start(ctx)
        }
    }
}
