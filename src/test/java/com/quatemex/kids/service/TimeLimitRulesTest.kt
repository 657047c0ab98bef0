/*
 * Calls TimeLimitManager.evaluateLockState directly on seeded databases to check the time-slot,
 * bonus and weekday/weekend rules. It reads the verdict along with lockReasonFlow or
 * remainingSecondsFlow. Slot times are built from the current clock, so the same cases hold at any
 * hour.
 */
package com.quatemex.kids.service

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quatemex.kids.data.local.entity.AllowedTimeSlotEntity
import com.quatemex.kids.resetAppState
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimeLimitRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val game = "com.example.game"

    @Before
    fun setUp() = resetAppState()

    private fun locked() = runBlocking { TimeLimitManager.evaluateLockState(context, game) }

    // "HH:mm" of now shifted by whole hours
    private fun at(hours: Int) = SimpleDateFormat("HH:mm", Locale.getDefault())
        .format(Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, hours) }.time)

    @Test
    fun slotWrappingPastMidnightCoversAllButItsGap() {
        // 100-minute limits with nothing used keep the daily limit out of the verdict, so only the
        // slot decides.
        val db = limitDatabase(context, used = 0, weekday = 100, weekend = 100)
        fun slot(start: Int, end: Int) = runBlocking {
            db.timeSlotDao().getAllActiveSlots().forEach { db.timeSlotDao().delete(it) }
            db.timeSlotDao().insert(AllowedTimeSlotEntity(label = "밤", startTime = at(start), endTime = at(end), daysOfWeek = ""))
        }
        // The slot starts an hour ago and ends two hours ago, so it wraps past midnight. At 14:00
        // it runs 13:00–12:00, and 14:00 is inside it.
        slot(-1, -2)
        assertEquals(false, locked())
        // The slot starts in an hour and ended an hour ago. At 14:00 it runs 15:00–13:00, and its
        // 13:00–15:00 gap holds now, so the phone locks with the time-slot reason.
        slot(1, -1)
        assertEquals(true, locked())
        assertEquals("현재는 스마트폰 사용 제한 시간대입니다.", TimeLimitManager.lockReasonFlow.value)
    }

    @Test
    fun bonusLiftsUsedUpLock() {
        limitDatabase(context, used = 60)
        assertEquals(true, locked())
        // 60 limit + 1800 bonus − 60 used leaves 1800 seconds, so the lock lifts.
        TimeLimitManager.addBonusMinutesSync(context, 30)
        assertEquals(false, locked())
        assertEquals(30 * 60L, TimeLimitManager.remainingSecondsFlow.value)
    }

    @Test
    fun limitFollowsWeekdayOrWeekend() {
        val day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        val weekend = day == Calendar.SATURDAY || day == Calendar.SUNDAY
        // With 120 seconds used, a weekday's 60 are exceeded, giving 0 left and a lock; a
        // weekend's 180 leave 60.
        limitDatabase(context, used = 120, weekday = 1, weekend = 3)
        assertEquals(!weekend, locked())
        assertEquals(if (weekend) 60L else 0L, TimeLimitManager.remainingSecondsFlow.value)
    }
}
