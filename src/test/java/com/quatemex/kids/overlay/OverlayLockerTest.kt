/*
 * Robolectric tests of the lock overlay's three ways out: unlocking with the parent PIN, texting
 * the parents for an extension, and opening a listed app. Each test builds a database with
 * limitDatabase, shows the overlay through show and works on the views it returns. It waits with
 * waitUntil for results that arrive asynchronously.
 */
package com.quatemex.kids.overlay

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.quatemex.kids.resetAppState
import com.quatemex.kids.service.TimeLimitManager
import com.quatemex.kids.service.limitDatabase
import com.quatemex.kids.service.waitUntil
import com.quatemex.kids.service.windowViews
import com.quatemex.kids.useHomeServer
import com.quatemex.kids.util.SecurityUtils
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OverlayLockerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The shadow application records the activities the overlay starts, which the tests read back
     * through nextStartedActivity.
     */
    private val app get() = shadowOf(context as Application)

    @Before
    fun setUp() = resetAppState()

    private fun show(): List<View> {
        OverlayLocker.showLockOverlay(context, "잠금")
        return windowViews(context)
    }

    /**
     * Picks the first button whose text starts with prefix, and throws if no button does.
     */
    private fun List<View>.button(prefix: String) = filterIsInstance<Button>().first { it.text.startsWith(prefix) }

    @Test
    fun onlyStoredParentPinUnlocksWithThirtyMinutes() {
        val db = limitDatabase(context, used = 60)
        val views = show()
        val pin = views.filterIsInstance<EditText>().single()
        // With no PIN stored, none unlocks and the error names none
        pin.setText("1234")
        views.button("부모 인증").performClick()
        waitUntil { views.any { it is TextView && it.text == "비밀번호가 일치하지 않습니다." && it.visibility == View.VISIBLE } }
        assertEquals("", pin.text.toString())
        assertTrue(OverlayLocker.isShowing())

        // Once the hash of 4321 is stored, a wrong PIN only clears the field and the overlay stays
        // up.
        runBlocking { db.appPolicyDao().run { insertOrUpdate(getPolicy()!!.copy(parentPinHash = SecurityUtils.hashPin("4321"))) } }
        pin.setText("1234")
        views.button("부모 인증").performClick()
        waitUntil { pin.text.isEmpty() }
        assertTrue(OverlayLocker.isShowing())

        // The right PIN hides the overlay and grants 30 bonus minutes for today.
        pin.setText("4321")
        views.button("부모 인증").performClick()
        waitUntil { !OverlayLocker.isShowing() }
        assertEquals(30, TimeLimitManager.getTodayBonusMinutes(context))
    }

    @Test
    fun extensionTextsParentsAndApprovalGrantsMinutes() {
        val base = useHomeServer(context)
        limitDatabase(context, used = 60) {
            it.copy(parentPhoneNumber = "010-1111-2222,01033334444", childPhoneNumber = "01077770001")
        }
        show().button("⏰").performClick()
        var sms: Intent? = null
        waitUntil { sms = app.nextStartedActivity; sms != null }
        // One SMS goes to both parents: the dashes are dropped and the numbers are joined by ";".
        // The overlay closes once the SMS activity is started.
        assertEquals("smsto:01011112222;01033334444", sms!!.data.toString())
        assertFalse(OverlayLocker.isShowing())

        // The request id is taken from the req= link in the message body and approved on the home
        // server, and the 30 bonus minutes arrive with no further tap.
        val id = Regex("req=(\\w+)").find(sms!!.getStringExtra("sms_body")!!)!!.groupValues[1]
        URL("$base/?req=$id").readText()
        waitUntil(15) { TimeLimitManager.getTodayBonusMinutes(context) == 30 }
    }

    @Test
    fun listedAppStartsWithGracePeriod() {
        limitDatabase(context, used = 60)
        val pkg = "com.google.android.calculator"
        val main = ComponentName(pkg, "$pkg.Main")
        // Installs a package with a launcher activity, which the overlay is expected to list.
        shadowOf(context.packageManager).apply {
            installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
            })
            addActivityIfNotPresent(main)
            addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        show()
        var row: View? = null
        // The row is the parent of the text view that shows the package name. Clicking it must
        // launch that activity, start the package's grace period and close the overlay.
        waitUntil { row = windowViews(context).firstOrNull { (it as? TextView)?.text == pkg }?.parent as View?; row != null }
        row!!.performClick()
        assertEquals(main, app.nextStartedActivity.component)
        assertTrue(TimeLimitManager.isGracePeriodActive(pkg))
        assertFalse(OverlayLocker.isShowing())
    }
}
