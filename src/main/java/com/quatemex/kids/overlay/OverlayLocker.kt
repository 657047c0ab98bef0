package com.quatemex.kids.overlay

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The full-screen lock window. Shown on the main thread; hidden from any thread.
 */
object OverlayLocker {
    @Volatile private var overlayView: View? = null
    private var reasonText: TextView? = null
    private var windowManager: WindowManager? = null

    // Approval poll started by the extension button (see requestExtension)
    var remotePollJob: Job? = null

    fun isShowing(): Boolean = overlayView != null

    fun showLockOverlay(context: Context, reason: String) {
        // Already shown: only the reason changes
        if (overlayView != null) {
            reasonText?.text = reason
            return
        }
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return
        val type = if (context is AccessibilityService) {
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            type,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        )
        val view = buildOverlayView(context, reason)
        wm.addView(view, params)
        windowManager = wm
        overlayView = view
    }

    fun hideOverlay() {
        // Views are removed on the main thread only
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { hideOverlay() }
            return
        }
        val view = overlayView ?: return
        windowManager?.removeView(view)
        overlayView = null
        reasonText = null
        windowManager = null
    }

    fun hideOverlayAfterUnlock() = hideOverlay()

    fun hideOverlayAfterBonus() = hideOverlay()

    private fun buildOverlayView(context: Context, reason: String): View {
        val density = context.resources.displayMetrics.density
        fun dp(value: Int): Int = (value * density).toInt()

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(48), dp(24), dp(24))
        }
        content.addView(TextView(context).apply {
            text = "🔒 스마트폰 사용이 잠겼습니다"
            textSize = 22f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        })
        reasonText = TextView(context).apply {
            text = reason
            textSize = 16f
            setTextColor(Color.LTGRAY)
            gravity = Gravity.CENTER
            setPadding(0, dp(12), 0, dp(24))
        }
        content.addView(reasonText)

        val pinInput = EditText(context).apply {
            hint = "부모 비밀번호"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            setTextColor(Color.WHITE)
            setHintTextColor(Color.GRAY)
        }
        val errorText = TextView(context).apply {
            textSize = 14f
            setTextColor(Color.rgb(255, 138, 128))
            visibility = View.GONE
        }
        val unlockBtn = Button(context).apply {
            text = "부모 인증으로 잠금 해제"
            setOnClickListener {
                val entered = pinInput.text.toString()
                CoroutineScope(Dispatchers.IO).launch { verifyParentPin(context, entered, errorText, pinInput) }
            }
        }
        val extendBtn = Button(context).apply { text = "⏰ 부모님께 30분 연장 요청" }
        extendBtn.setOnClickListener {
            extendBtn.isEnabled = false
            extendBtn.text = "요청 보내는 중..."
            CoroutineScope(Dispatchers.IO).launch { requestLockExtension(context, extendBtn) }
        }
        content.addView(pinInput)
        content.addView(errorText)
        content.addView(unlockBtn)
        content.addView(extendBtn)

        content.addView(TextView(context).apply {
            text = "사용할 수 있는 앱"
            textSize = 16f
            setTextColor(Color.WHITE)
            setPadding(0, dp(24), 0, dp(8))
        })
        val appList = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        content.addView(appList)
        CoroutineScope(Dispatchers.IO).launch { loadWhitelistApps(context, appList) }

        return ScrollView(context).apply {
            setBackgroundColor(Color.rgb(16, 24, 32))
            addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
