/*
 * Saves a new active time slot from the dialog's current field values, valid every day of the
 * week, then closes the dialog.
 */
package com.quatemex.kids.ui.screens

import androidx.compose.runtime.MutableState
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.data.local.entity.AllowedTimeSlotEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addTimeSlot(
    db: AppDatabase,
    label: MutableState<String>,
    startH: MutableState<String>,
    endH: MutableState<String>,
    showAddSlotDialog: MutableState<Boolean>
) {
    val dao = db.timeSlotDao()
    val slot = AllowedTimeSlotEntity(
        label = label.value,
        startTime = startH.value,
        endTime = endH.value,
        daysOfWeek = "MON,TUE,WED,THU,FRI,SAT,SUN",
        isActive = true
    )
    dao.insert(slot)
    // This runs only after the insert returns, so if insert throws, the dialog stays open.
    withContext(Dispatchers.Main) {
        showAddSlotDialog.value = false
    }
}
