/*
 * Loads the stored policy and sends a 30-minute extension request carrying the child's and
 * parent's numbers, then passes the response, policy and button to requestExtension on the main
 * thread.
 */
package com.quatemex.kids.overlay

import android.content.Context
import android.widget.Button
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.data.remote.QuateMexApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun requestLockExtension(context: Context, extendBtn: Button) {
    val db = AppDatabase.getInstance(context)
    val policy = db.appPolicyDao().getPolicy()
    // A missing policy or a blank child number falls back to a fixed default, so the request is
    // still sent.
    val childPhone = policy?.childPhoneNumber?.takeIf { it.isNotBlank() } ?: "01012345678"
    val parentPhone = policy?.parentPhoneNumber
    val response = QuateMexApiClient.requestExtension(
        childPhone, 30, "잠금 화면에서 연장 요청", parentPhone, context
    )
    withContext(Dispatchers.Main) {
        requestExtension(response, policy, context, extendBtn)
    }
}
