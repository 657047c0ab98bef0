/*
 * Writes the policy switch and both daily limits into a copy of the given policy row on the IO
 * dispatcher, then shows the saved toast on the main thread; the returned Job lets callers wait
 * for or cancel the save.
 */
package com.quatemex.kids.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.data.local.entity.AppPolicyEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Stores the switch and both daily limits off the main thread, then shows the saved toast.
fun savePolicy(
    scope: CoroutineScope,
    policy: AppPolicyEntity,
    db: AppDatabase,
    isRestrictionEnabled: MutableState<Boolean>,
    weekdayMinutes: MutableIntState,
    weekendMinutes: MutableIntState,
    context: Context
): Job {
    // The three states are read here, before the launch, so edits made after the click do not
    // change what this save writes.
    val updated = policy.copy(
        isRestrictionEnabled = isRestrictionEnabled.value,
        dailyLimitWeekdayMinutes = weekdayMinutes.intValue,
        dailyLimitWeekendMinutes = weekendMinutes.intValue
    )
    return scope.launch(Dispatchers.IO) {
        db.appPolicyDao().insertOrUpdate(updated)
        withContext(Dispatchers.Main) { showPolicySavedToast(context) }
    }
}
