/*
 * Drives MonitoringForegroundService and TimeLimitManager against shadowed ActivityManager and
 * UsageStatsManager data that put a game in front. Each test seeds a database through
 * limitDatabase and stages usage events with gameInFront. It then either starts the service and
 * waits on OverlayLocker and the manager's flows, or calls tickSecond and getForegroundPackage
 * directly. Started services are destroyed in finally blocks so their loops stop before the next
 * test.
 */
package com.quatemex.kids.service

import android.app.ActivityManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.provider.Settings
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
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder

@RunWith(RobolectricTestRunner::class)
class MonitoringServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = resetAppState()

    // The app left behind stops only after the game has resumed, as on a device.
    private fun gameInFront() {
        val now = System.currentTimeMillis()
        // Empties the process list the ActivityManager shadow reports, so the staged usage events
        // are what put the game in front.
        shadowOf(context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(emptyList())
        shadowOf(context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager).apply {
            addEvent("com.example.browser", now - 600, UsageEvents.Event.ACTIVITY_PAUSED)
            addEvent("com.example.game", now - 500, UsageEvents.Event.ACTIVITY_RESUMED)
            addEvent("com.example.browser", now - 400, UsageEvents.Event.ACTIVITY_STOPPED)
        }
    }

    @Test
    fun countsForegroundGameAndLocksWhenDayIsUsedUp() {
        // 58 of the 60 seconds a 1-minute limit allows are used, so two counted seconds of the
        // game use up the day.
        val db = limitDatabase(context, used = 58)
        gameInFront()
        // Start id 1 must already post the foreground notification checked next.
        val service = Robolectric.buildService(MonitoringForegroundService::class.java).create().startCommand(0, 1)
        try {
            assertNotNull(shadowOf(service.get()).lastForegroundNotification)
            service.startCommand(0, 2)
            waitUntil { OverlayLocker.isShowing() }
            assertEquals("오늘 허용된 스마트폰 사용 시간이 모두 소진되었습니다.", TimeLimitManager.lockReasonFlow.value)
            // 58 stored plus at least the 2 counted seconds; the check uses >= because the loop
            // may count more before it runs.
            assertTrue(runBlocking { db.dailyUsageDao().getUsage(today())!!.usedSeconds } >= 60)
        } finally {
            service.destroy()
        }
    }

    @Test
    fun restrictionSwitchedOffCountsButNeverLocks() {
        // Same 58 of 60 seconds, but with the restriction switch off in the policy.
        limitDatabase(context, used = 58) { it.copy(isRestrictionEnabled = false) }
        // Loads the 2 remaining seconds into remainingSecondsFlow before counting starts.
        runBlocking { TimeLimitManager.refreshRemainingSeconds(context) }
        gameInFront()
        val service = Robolectric.buildService(MonitoringForegroundService::class.java).create().startCommand(0, 1)
        try {
            // Counting still runs with the switch off, so the remaining seconds fall to 0.
            waitUntil { TimeLimitManager.remainingSecondsFlow.value == 0L }
            // This wait is expected to time out after 2 seconds; runCatching swallows the check
            // failure, so the asserts below decide the result.
            runCatching { waitUntil(2) { OverlayLocker.isShowing() || TimeLimitManager.isLockedFlow.value } }
            assertFalse(OverlayLocker.isShowing())
            assertFalse(TimeLimitManager.isLockedFlow.value)
        } finally {
            service.destroy()
        }
    }

    @Test
    fun flushedAndRefreshedSecondsCountOnce() = runBlocking {
        // 40 of 60 seconds used leaves 20.
        limitDatabase(context, used = 40)
        gameInFront()
        suspend fun tick(times: Int) = repeat(times) { TimeLimitManager.tickSecond(context, "com.example.game") {} }
        tick(5)
        // The refresh between ticks must not count the first 5 seconds twice: 20 − 5 − 14 leaves
        // 1, and a double count would leave none.
        TimeLimitManager.refreshRemainingSeconds(context)
        tick(14)
        assertEquals(1L, TimeLimitManager.remainingSecondsFlow.value)
        // The 20th counted second uses up the day and sets the lock.
        tick(1)
        assertTrue(TimeLimitManager.isLockedFlow.value)
    }

    @Test
    fun gameStaysInFrontWhenItsFirstScreenStopsLater() {
        val game = "com.example.game"
        gameInFront()
        val now = System.currentTimeMillis()
        fun event(screen: String, ago: Long, type: Int) = shadowOf(context.getSystemService(UsageStatsManager::class.java)).addEvent(
            EventBuilder.buildEvent().setPackage(game).setClass("$game.$screen").setTimeStamp(now - ago).setEventType(type).build()
        )
        // Splash pauses, Main resumes, then Splash stops last; that stop belongs to the game
        // itself and must not move it out of front.
        event("Splash", 300, UsageEvents.Event.ACTIVITY_PAUSED)
        event("Main", 200, UsageEvents.Event.ACTIVITY_RESUMED)
        event("Splash", 100, UsageEvents.Event.ACTIVITY_STOPPED)
        assertEquals(game, TimeLimitManager.getForegroundPackage(context))
        // The same with the accessibility service reporting the game
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.quatemex.kids/.service.AppAccessibilityService")
        // With the service listed as enabled and its static package set to the game, the answer
        // must still be the game.
        AppAccessibilityService.currentForegroundPackage = game
        assertEquals(game, TimeLimitManager.getForegroundPackage(context))
    }
}
