/*
 * Tracks whether any activity of this process is started or resumed and keeps the result in a
 * shared foreground flag. It then opens the Room database and asks the system to start the
 * monitoring foreground service. Two lifecycle counters feed updateForegroundStatus, which
 * rewrites the companion flag. While the app is in front, it also reports this app's package to
 * AppAccessibilityService.
 */
package com.quatemex.kids

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.service.AppAccessibilityService
import com.quatemex.kids.service.MonitoringForegroundService

/**
 * QuateMex Kids: Application 인스턴스
 * 앱 전체 프로세스의 Activity 생명주기를 추적하여 앱의 Foreground 여부를 기록합니다.
 */
class QuateMexApp : Application() {

    companion object {
        /**
         * Volatile so that a read from another thread sees the latest write from the lifecycle
         * callbacks on the main thread.
         */
        @Volatile
        @JvmField
        var isAppInForeground: Boolean = false

        fun isAppInForeground(): Boolean = isAppInForeground

        fun setAppInForeground(foreground: Boolean) {
            isAppInForeground = foreground
        }
    }

    override fun onCreate() {
        super.onCreate()
        
        // 1. View 생명주기 추적
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // Stays above zero while one activity hands over to another, because the next activity
            // starts before the previous one stops (1 → 2 → 1).
            private var startedActivities = 0
            private var resumedActivities = 0

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {
                startedActivities++
                updateForegroundStatus()
            }
            override fun onActivityResumed(activity: Activity) {
                resumedActivities++
                updateForegroundStatus()
                
                // 현재 Foreground 패키지를 이 앱으로 갱신
                AppAccessibilityService.setCurrentForegroundPackage(packageName)
            }
            override fun onActivityPaused(activity: Activity) {
                // Clamped at zero so an unmatched pause cannot leave the count at -1. Without the
                // clamp, the next resume would bring it back to 0 and report background while an
                // activity is visible.
                resumedActivities = (resumedActivities - 1).coerceAtLeast(0)
                updateForegroundStatus()
            }
            override fun onActivityStopped(activity: Activity) {
                startedActivities = (startedActivities - 1).coerceAtLeast(0)
                updateForegroundStatus()
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}

            private fun updateForegroundStatus() {
                // Either counter is enough. For example, started=1 and resumed=0 (visible but
                // paused) still counts as foreground.
                isAppInForeground = (startedActivities > 0 || resumedActivities > 0)
                if (isAppInForeground) {
                    AppAccessibilityService.setCurrentForegroundPackage(packageName)
                }
            }
        })

        // 2. Room 데이터베이스 초기화 및 콜백 등록
        AppDatabase.getInstance(this)

        // 3. 감시 포그라운드 서비스 시작
        try {
            val serviceIntent = Intent(this, MonitoringForegroundService::class.java)
            // The started service must call startForeground within the system time limit. Any
            // exception here, such as a rejected background start, is only printed, so application
            // startup continues.
            startForegroundService(serviceIntent)
        } catch (e: Exception) {
            // 서비스 시작 실패 시 스택 트레이스만 출력
            e.printStackTrace()
        }
    }
}
