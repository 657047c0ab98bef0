package com.quatemex.kids.service

import android.app.ActivityManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quatemex.kids.overlay.OverlayLocker
import com.quatemex.kids.resetAppState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MonitoringServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = resetAppState()

    private fun gameInFront() {
        shadowOf(context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(emptyList())
        shadowOf(context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
            .addEvent("com.example.game", System.currentTimeMillis() - 500, UsageEvents.Event.ACTIVITY_RESUMED)
    }

    @Test
    fun countsForegroundGameAndLocksWhenDayIsUsedUp() {
        val db = limitDatabase(context, used = 58)
        gameInFront()
        val service = Robolectric.buildService(MonitoringForegroundService::class.java).create().startCommand(0, 1)
        try {
            assertNotNull(shadowOf(service.get()).lastForegroundNotification)
            service.startCommand(0, 2)
            waitUntil { OverlayLocker.isShowing() }
            assertEquals("오늘 허용된 스마트폰 사용 시간이 모두 소진되었습니다.", TimeLimitManager.lockReasonFlow.value)
            assertTrue(runBlocking { db.dailyUsageDao().getUsage(today())!!.usedSeconds } >= 60)
        } finally {
            service.destroy()
        }
    }

    @Test
    fun restrictionSwitchedOffCountsButNeverLocks() {
        limitDatabase(context, used = 58) { it.copy(isRestrictionEnabled = false) }
        runBlocking { TimeLimitManager.refreshRemainingSeconds(context) }
        gameInFront()
        val service = Robolectric.buildService(MonitoringForegroundService::class.java).create().startCommand(0, 1)
        try {
            waitUntil { TimeLimitManager.remainingSecondsFlow.value == 0L }
            runCatching { waitUntil(2) { OverlayLocker.isShowing() || TimeLimitManager.isLockedFlow.value } }
            assertFalse(OverlayLocker.isShowing())
            assertFalse(TimeLimitManager.isLockedFlow.value)
        } finally {
            service.destroy()
        }
    }
}
