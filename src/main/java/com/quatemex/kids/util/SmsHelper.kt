package com.quatemex.kids.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

/**
 * SMS 보조 도구 (SMS Helper)
 * 시간 연장 요청 정보를 기기 내 기본 SMS 앱으로 연결합니다.
 */
object SmsHelper {
    private const val TAG = "SmsHelper"

    /**
     * 통합 SMS 발송 핸들러 (SENDTO Intent 기반, 실패 시 VIEW Intent로 재시도)
     * SMS 권한을 요청하지 않고 기기 내 기본 SMS 앱을 열어 부모님께 보낼 메시지를 채웁니다.
     */
    fun openSmsApp(
        context: Context,
        parentPhones: List<String>,
        minutes: Int,
        reason: String,
        requestId: String
    ): Boolean {
        // 클릭 즉시 승인 화면으로 바로 들어올 수 있는 원클릭 딥링크 생성
        val approvalBaseUrl = "https://approve.example/"
        val deepLinkUrl = "${approvalBaseUrl}?req=$requestId"
        
        val smsMessage = "[스마트가드] 자녀 시간 연장 요청 (+${minutes}분)\n" +
                         "• 연장 사유: ${reason.ifBlank { "사유 미입력" }}\n" +
                         "• 1-클릭 승인/거절 링크:\n" +
                         deepLinkUrl
        
        // 모든 부모 전화번호에서 숫자만 남기고, 비어 있는 번호는 제외
        val recipients = parentPhones
            .map { phone -> phone.filter { it.isDigit() } }
            .filter { it.isNotBlank() }
        // Only digits are kept, so "010-1234-5678" becomes "01012345678" and a leading "+" is
        // dropped. Numbers are joined with ";". With none, the SMS app opens with no recipient.
        val smsUri = if (recipients.isEmpty()) "smsto:" else "smsto:" + recipients.joinToString(";")
        
        return try {
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse(smsUri)
                // The body goes under both keys so apps that read either one get the prefilled
                // message.
                putExtra("sms_body", smsMessage)
                putExtra(Intent.EXTRA_TEXT, smsMessage)
                // Needed when context is not an Activity, because starting an activity from such a
                // context without this flag throws.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
            Log.i(TAG, "Successfully opened SMS app with recipients: $smsUri")
            true
        } catch (e: Exception) {
            Log.w(TAG, "ACTION_SENDTO failed, trying fallback ACTION_VIEW: ${e.message}")
            // Any failure of the first launch, such as no app handling SENDTO, retries with VIEW
            // on the same URI and extras.
            try {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(smsUri)
                    putExtra("sms_body", smsMessage)
                    putExtra(Intent.EXTRA_TEXT, smsMessage)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
                Log.i(TAG, "Successfully opened SMS app via fallback ACTION_VIEW")
                true
            } catch (fatal: Exception) {
                Log.e(TAG, "Failed to launch SMS app: ${fatal.message}")
                false
            }
        }
    }

    // openSmsApp과 동일하게 동작
    fun sendDirectSms(
        context: Context,
        parentPhones: List<String>,
        minutes: Int,
        reason: String,
        requestId: String
    ): Boolean {
        return openSmsApp(context, parentPhones, minutes, reason, requestId)
    }
}
