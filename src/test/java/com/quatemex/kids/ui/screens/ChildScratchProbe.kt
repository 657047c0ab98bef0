package com.quatemex.kids.ui.screens

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingPolicies
import com.quatemex.kids.MainActivity
import com.quatemex.kids.resetAppState
import com.quatemex.kids.seededDatabase
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChildScratchProbe {
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun probe() {
        IdlingPolicies.setMasterPolicyTimeout(5, TimeUnit.SECONDS)
        resetAppState(); seededDatabase(context)
        context.getSharedPreferences("quatemex_prefs", 0).edit().putBoolean("onboarding_completed", true).commit()
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(10_000) { rule.onAllNodesWithText("사용시간연장").fetchSemanticsNodes().isNotEmpty() }
        println("PROBE before click")
        rule.onNodeWithContentDescription("부모 설정").performClick()
        println("PROBE clicked")
        val l = shadowOf(Looper.getMainLooper())
        for (i in 0 until 5) {
            l.idle()
            println("PROBE idle=${l.isIdle} next=${l.nextScheduledTaskTime} now=${android.os.SystemClock.uptimeMillis()}")
        }
        l.idleFor(Duration.ofSeconds(1))
        println("PROBE after idleFor")
        try { rule.waitForIdle(); println("PROBE idle OK") } catch (e: Throwable) { println("PROBE fail1 $e") }
        rule.mainClock.autoAdvance = false
        try { rule.waitForIdle(); println("PROBE idle OK noauto") } catch (e: Throwable) { println("PROBE fail2 $e") }
        rule.onNodeWithText("취소").performClick()
        println("PROBE done")
    }
}
