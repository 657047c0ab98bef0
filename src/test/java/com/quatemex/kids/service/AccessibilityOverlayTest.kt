/*
 * Checks, under Robolectric, how AppAccessibilityService reacts to window changes and how
 * PermissionHelper reads the secure enabled-services setting. The first test sends window-state
 * events for a given package and watches OverlayLocker and the views added through WindowManager.
 * The second writes the enabled-services list and asks whether the service counts as enabled.
 */
package com.quatemex.kids.service

import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.quatemex.kids.overlay.OverlayLocker
import com.quatemex.kids.resetAppState
import com.quatemex.kids.util.PermissionHelper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccessibilityOverlayTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = resetAppState()

    @Test
    fun gameIsCoveredWithReasonAndWhitelistedAppUncovered() {
        // 60 seconds used against the default 1-minute limits leaves nothing for today, so a game
        // must be covered.
        limitDatabase(context, used = 60)
        val service = Robolectric.setupService(AppAccessibilityService::class.java)
        fun open(pkg: String) = service.onAccessibilityEvent(
            AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg }
        )
        open("com.example.game")
        waitUntil { OverlayLocker.isShowing() }
        // The reason has to appear as a TextView inside the overlay window, not only in a flow.
        assertTrue(windowViews(context).any { (it as? TextView)?.text == "오늘 허용된 스마트폰 사용 시간이 모두 소진되었습니다." })
        open("com.google.android.calculator")
        // The calculator is treated as whitelisted, so switching to it must take the overlay down.
        waitUntil { !OverlayLocker.isShowing() }
    }

    @Test
    fun serviceCountsAsEnabledOnlyWhenListedInSecureSettings() {
        fun enable(services: String) =
            Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, services)
        enable("com.example.reader/.ReaderService")
        assertFalse(PermissionHelper.isAccessibilityServiceEnabled(context))
        // The list is colon-separated, and only an entry naming this app's service turns the check
        // on.
        enable("com.example.reader/.ReaderService:com.quatemex.kids/.service.AppAccessibilityService")
        assertTrue(PermissionHelper.isAccessibilityServiceEnabled(context))
    }
}
