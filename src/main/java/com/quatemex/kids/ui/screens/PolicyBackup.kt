/*
 * Collects the stored daily limits, the active time slots and the whitelisted package names into
 * one map and sends it to QuateMexApiClient.backupPolicy under the child's phone number. It then
 * clears the syncing flag and shows a result toast on the main thread.
 */
package com.quatemex.kids.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.data.local.entity.AppPolicyEntity
import com.quatemex.kids.data.remote.QuateMexApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun backupPolicyToServer(
    policy: AppPolicyEntity?,
    db: AppDatabase,
    context: Context,
    isSyncing: MutableState<Boolean>,
    childPhone: MutableState<String>
) {
    isSyncing.value = true
    // Without a stored policy, the entity's defaults are backed up
    val entity = policy ?: AppPolicyEntity()
    val activeTimeSlots = db.timeSlotDao().getAllActiveSlots()
    // Each slot becomes label:start-end, so a slot labelled Study from 09:00 to 10:30 gives
    // Study:09:00-10:30, which writeRestoredPolicy splits at the first colon and then the first
    // dash.
    val slots = activeTimeSlots.map { "${it.label}:${it.startTime}-${it.endTime}" }
    val whitelist = db.whitelistAppDao().getAllWhitelistApps().map { it.packageName }

    val payload = mapOf(
        "weekdayMinutes" to entity.dailyLimitWeekdayMinutes,
        "weekendMinutes" to entity.dailyLimitWeekendMinutes,
        "slots" to slots,
        "whitelist" to whitelist
    )

    val success = QuateMexApiClient.backupPolicy(childPhone.value, payload, context)
    withContext(Dispatchers.Main) {
        isSyncing.value = false
        if (success) {
            Toast.makeText(context, "홈서버로 정책 백업 완료!", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "홈서버 연결 실패 (오프라인 모드로 유지됩니다)", Toast.LENGTH_SHORT).show()
        }
    }
}
