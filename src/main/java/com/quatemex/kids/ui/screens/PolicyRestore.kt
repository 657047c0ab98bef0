/*
 * Fetches the backup stored for the child's phone number and, when it holds a policy object,
 * writes it into the local database through writeRestoredPolicy. Then it clears the syncing flag
 * and shows a toast on the main thread. Which toast appears depends only on whether any JSON came
 * back, not on whether that JSON held a policy object.
 */
package com.quatemex.kids.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.data.local.entity.AllowedTimeSlotEntity
import com.quatemex.kids.data.local.entity.AppPolicyEntity
import com.quatemex.kids.data.local.entity.WhitelistAppEntity
import com.quatemex.kids.data.remote.QuateMexApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun restorePolicyFromServer(
    context: Context,
    isSyncing: MutableState<Boolean>,
    childPhone: MutableState<String>
) {
    isSyncing.value = true

    val jsonData = QuateMexApiClient.restorePolicy(childPhone.value, context)
    // The database write finishes before the main-thread block runs, so isSyncing stays true until
    // the restored values are stored.
    jsonData?.getAsJsonObject("policy")?.let { writeRestoredPolicy(context, it) }
    withContext(Dispatchers.Main) {
        isSyncing.value = false
        if (jsonData != null) {
            Toast.makeText(context, "홈서버 정책 복원 완료!", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "복원 실패: 서버 데이터가 없습니다.", Toast.LENGTH_SHORT).show()
        }
    }
}

// Writes back what backupPolicyToServer sent: both limits, the active slots and the whitelist.
private suspend fun writeRestoredPolicy(context: Context, restored: JsonObject) {
    val db = AppDatabase.getInstance(context)
    val policy = db.appPolicyDao().getPolicy() ?: AppPolicyEntity()
    db.appPolicyDao().insertOrUpdate(policy.copy(
        dailyLimitWeekdayMinutes = restored.get("weekdayMinutes").asInt,
        dailyLimitWeekendMinutes = restored.get("weekendMinutes").asInt
    ))
    // "label:start-end" slots replace the active ones, on every day as addTimeSlot makes them
    db.timeSlotDao().getAllActiveSlots().forEach { db.timeSlotDao().delete(it) }
    restored.getAsJsonArray("slots").forEach {
        // Splitting at the first colon and then the first dash reverses the backup format:
        // Study:09:00-10:30 gives label Study, start 09:00 and end 10:30.
        val range = it.asString.substringAfter(":")
        db.timeSlotDao().insert(AllowedTimeSlotEntity(
            label = it.asString.substringBefore(":"),
            startTime = range.substringBefore("-"),
            endTime = range.substringAfter("-"),
            daysOfWeek = "MON,TUE,WED,THU,FRI,SAT,SUN"
        ))
    }
    // Packages already stored keep their names; others take their label where installed
    val stored = db.whitelistAppDao().getAllWhitelistApps().map { it.packageName }.toSet()
    val pm = context.packageManager
    // Filtering against the stored names means no whitelist entry is inserted twice. Entries
    // already stored but missing from the backup are left in place, because the whitelist is never
    // cleared.
    restored.getAsJsonArray("whitelist").map { it.asString }.filter { it !in stored }.forEach { pkg ->
        val name = try { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() } catch (_: Exception) { pkg }
        db.whitelistAppDao().insert(WhitelistAppEntity(pkg, name))
    }
}
