/*
 * Robolectric checks of which screen the app opens on, and of the first-open seed. Each test
 * starts from resetAppState, launches the activity from the package's launcher intent and waits
 * for a text to appear. The seed check reads the database directly once its default slot exists.
 */
package com.quatemex.kids

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quatemex.kids.data.local.entity.AppPolicyEntity
import com.quatemex.kids.util.SecurityUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstScreenTest {
    /**
     * The rule is empty because ActivityScenario, not the rule, starts the activity; the rule is
     * used only to find and wait for nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before fun setUp() = resetAppState()

    private fun launchAndWaitFor(text: String): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)).also {
            // Waits up to 10 000 ms for any node that has the given text, so slow start-up work
            // does not fail the test.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        }

    @Test fun firstRunWithoutPinShowsOnboarding() {
        launchAndWaitFor("1. 부모 관리자 비밀번호 (PIN)")
        compose.onNodeWithText("사용시간연장").assertDoesNotExist()
    }

    @Test fun onboardingFlagOrStoredPinShowsChildHome() {
        context.getSharedPreferences("quatemex_prefs", Context.MODE_PRIVATE).edit().putBoolean("onboarding_completed", true).commit()
        // The first scenario is closed before the flag is cleared. After that, a stored PIN hash
        // alone must still lead to the child home.
        launchAndWaitFor("사용시간연장").close()

        context.getSharedPreferences("quatemex_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        runBlocking { seededDatabase(context).appPolicyDao().insertOrUpdate(AppPolicyEntity(parentPinHash = SecurityUtils.hashPin("4321"))) }
        launchAndWaitFor("사용시간연장")
    }

    @Test fun firstOpenSeedsWhitelistPolicyAndSlot() = runBlocking {
        val db = seededDatabase(context)
        assertEquals(7, db.whitelistAppDao().getAllWhitelistApps().size)
        val policy = db.appPolicyDao().getPolicy()!!
        assertEquals(120 to 240, policy.dailyLimitWeekdayMinutes to policy.dailyLimitWeekendMinutes)
        val slot = db.timeSlotDao().getAllActiveSlots().single()
        assertEquals(listOf("기본 자유시간", "08:00", "21:00", "MON,TUE,WED,THU,FRI,SAT,SUN"), listOf(slot.label, slot.startTime, slot.endTime, slot.daysOfWeek))
    }
}
