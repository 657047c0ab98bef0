package com.quatemex.kids.service

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.data.local.entity.AppPolicyEntity
import com.quatemex.kids.data.local.entity.DailyUsageEntity
import com.quatemex.kids.seededDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

/** Seeded database with no time slots, the given limits and [used] seconds counted today. */
fun limitDatabase(
    context: Context, used: Long, weekday: Int = 1, weekend: Int = 1,
    edit: (AppPolicyEntity) -> AppPolicyEntity = { it }
): AppDatabase = seededDatabase(context).also { db ->
    runBlocking {
        db.timeSlotDao().getAllActiveSlots().forEach { db.timeSlotDao().delete(it) }
        db.appPolicyDao().insertOrUpdate(edit(AppPolicyEntity(dailyLimitWeekdayMinutes = weekday, dailyLimitWeekendMinutes = weekend)))
        db.dailyUsageDao().insertOrUpdate(DailyUsageEntity(today(), used))
    }
}

/** Idles the paused main looper until [done] holds; Room, OkHttp and the loops run on real threads. */
fun waitUntil(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

private fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

/** Every view in the windows added through WindowManager. */
fun windowViews(context: Context): List<View> =
    Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        .views.flatMap { it.tree() }
