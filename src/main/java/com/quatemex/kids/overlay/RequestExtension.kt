/*
 * Handles an extension request from the lock overlay. It picks a request id, opens the SMS app
 * with a message to the parent phones, and shows a toast. It then starts a background loop that
 * waits for the parent's answer. The poll job is shared through OverlayLocker.remotePollJob, so
 * any earlier job is cancelled before a new one is stored.
 */
package com.quatemex.kids.overlay

import android.content.Context
import android.widget.Button
import android.widget.Toast
import com.google.gson.JsonObject
import com.quatemex.kids.data.local.entity.AppPolicyEntity
import com.quatemex.kids.service.TimeLimitManager
import com.quatemex.kids.util.SmsHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun requestExtension(
    res: JsonObject?,
    policy: AppPolicyEntity?,
    context: Context,
    extendBtn: Button
) {
    // Uses the server's request_id when present; otherwise it builds one from the clock, such as
    // "req_" followed by the current milliseconds.
    val requestId = res?.get("request_id")?.asString
        ?: ("req_" + System.currentTimeMillis())
    // A null policy yields no recipients instead of failing.
    val parentPhones = policy?.getParentPhoneList() ?: emptyList()

    OverlayLocker.hideOverlay()
    SmsHelper.openSmsApp(context, parentPhones, 30, "잠금 화면에서 연장 요청", requestId)

    Toast.makeText(
        context,
        "부모님께 보낼 문자를 확인하고 '전송(↑)' 버튼을 눌러주세요.",
        Toast.LENGTH_LONG
    ).show()

    extendBtn.isEnabled = true
    extendBtn.text = "⏳ 부모 승인 대기 중..."

    // Cancelling the previous job keeps a single polling loop when the button is pressed again.
    OverlayLocker.remotePollJob?.cancel()
    // Poll every 4 seconds until the parent's approval arrives
    OverlayLocker.remotePollJob = CoroutineScope(Dispatchers.IO).launch {
        var approved: Int? = null
        // Ends only when syncRemoteApproval returns a non-null minute count, or when the job is
        // cancelled during delay or at the isActive check.
        while (approved == null) {
            if (!isActive) return@launch
            delay(4000)
            approved = TimeLimitManager.syncRemoteApproval(context)
        }
        // The toast and the overlay change run on the main thread.
        withContext(Dispatchers.Main) {
            Toast.makeText(
                context,
                "부모님이 ${approved}분 연장을 승인하셨습니다!",
                Toast.LENGTH_LONG
            ).show()
            OverlayLocker.hideOverlay()
        }
    }
}
