package com.quatemex.kids.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.quatemex.kids.data.remote.QuateMexApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun restorePolicyFromServer(
    context: Context,
    isSyncing: MutableState<Boolean>,
    childPhone: MutableState<String>
) {
    isSyncing.value = true

    // The phone number is read once, before the request starts.
    val cp = childPhone.value
    val jsonData = QuateMexApiClient.restorePolicy(cp, context)
    withContext(Dispatchers.Main) {
        isSyncing.value = false
        // Any null result is reported as missing server data.
        if (jsonData != null) {
            Toast.makeText(context, "홈서버 정책 복원 완료!", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "복원 실패: 서버 데이터가 없습니다.", Toast.LENGTH_SHORT).show()
        }
    }
}
