/*
 * Cleans the parent phone list, saves it with the child number in the app policy, then confirms
 * with a toast on the main thread.
 */
package com.quatemex.kids.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.data.local.entity.AppPolicyEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * For example, entries "010-1234", "0101234" and " " become the single stored value "0101234".
 */
internal suspend fun saveParentPhones(
    policy: AppPolicyEntity?,
    parentPhones: SnapshotStateList<String>,
    db: AppDatabase,
    childPhone: MutableState<String>,
    context: Context,
) {
    // Keep only the digits of each number, drop empty entries and duplicates
    val joinedParents = parentPhones
        .map { phone -> phone.filter { it.isDigit() } }
        .filter { it.isNotBlank() }
        .distinct()
        .joinToString(",")

    // Without an existing policy a default entity is created; its other fields keep their values.
    val updatedPolicy = (policy ?: AppPolicyEntity()).copy(
        parentPhoneNumber = joinedParents,
        childPhoneNumber = childPhone.value,
    )

    db.appPolicyDao().insertOrUpdate(updatedPolicy)

    withContext(Dispatchers.Main) {
        showPhoneSavedToast(joinedParents, context)
    }
}
