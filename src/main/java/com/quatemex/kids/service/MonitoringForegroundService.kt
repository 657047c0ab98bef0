package com.quatemex.kids.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.quatemex.kids.overlay.OverlayLocker
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Counts usage each second and shows or hides the lock overlay; runs as a foreground service.
 */
class MonitoringForegroundService : Service() {

    companion object {
        private const val TAG = "MonitoringService"
        private const val CHANNEL_ID = "quatemex_monitoring"
        private const val NOTIFICATION_ID = 1001
        private const val ALARM_NOTIFICATION_ID = 1002
    }

    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var monitorJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        (getSystemService(NOTIFICATION_SERVICE) as? NotificationManager)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "사용 시간 모니터링", NotificationManager.IMPORTANCE_LOW)
        )
        startForeground(NOTIFICATION_ID, buildNotification("QuateMex Kids 보호 중", "스마트폰 사용 시간을 확인하고 있습니다."))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A second start does not start a second loop
        if (monitorJob == null) {
            monitorJob = serviceScope.launch {
                while (isActive) {
                    try {
                        TimeLimitManager.tickSecond(this@MonitoringForegroundService, null) { minutes ->
                            showPreAlarm(minutes)
                        }
                        if (TimeLimitManager.isBonusActive(this@MonitoringForegroundService)) {
                            hideOverlayForBonusTime()
                        } else if (TimeLimitManager.isLockedFlow.value) {
                            // Not over QuateMex itself, nor over a whitelisted app the child opened
                            val context = this@MonitoringForegroundService
                            if (!TimeLimitManager.isQuateMexActive(context) &&
                                !TimeLimitManager.isPackageWhitelisted(context, AppAccessibilityService.currentForegroundPackage)
                            ) {
                                withContext(Dispatchers.Main) {
                                    OverlayLocker.showLockOverlay(context, TimeLimitManager.lockReasonFlow.value)
                                }
                            }
                        } else {
                            hideOverlayOnTick()
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.e(TAG, "tick failed: ${e.message}")
                    }
                    delay(1000)
                }
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun showPreAlarm(minutes: Int) {
        (getSystemService(NOTIFICATION_SERVICE) as? NotificationManager)?.notify(
            ALARM_NOTIFICATION_ID,
            buildNotification("사용 시간 알림", "${minutes}분 남았습니다.")
        )
    }

    private fun buildNotification(title: String, text: String): Notification =
        Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setContentTitle(title)
            .setContentText(text)
            .build()
}
