/*
 * Runs MainActivity past onboarding into the child home screen and checks it through the Compose
 * rule and Robolectric shadows. setUp writes a policy with a known PIN, two parent numbers and a
 * 60-minute limit with 600 seconds used. It then sets the onboarding flag, launches the activity
 * and waits for the extension button. Tests change the database or package manager, click nodes,
 * and check started intents, toasts or text. The extension test also approves its request through
 * the home server URL.
 */
package com.quatemex.kids.ui.screens

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quatemex.kids.MainActivity
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.data.local.entity.DailyUsageEntity
import com.quatemex.kids.data.local.entity.WhitelistAppEntity
import com.quatemex.kids.resetAppState
import com.quatemex.kids.seededDatabase
import com.quatemex.kids.service.TimeLimitManager
import com.quatemex.kids.useHomeServer
import com.quatemex.kids.util.SecurityUtils
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChildHomeScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Same yyyy-MM-dd key the usage rows are stored under.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    private lateinit var db: AppDatabase

    @Before
    fun setUp() {
        resetAppState()
        db = seededDatabase(context)
        runBlocking {
            // No time slots and a 60-minute limit every day, 10 minutes used
            db.timeSlotDao().getAllActiveSlots().forEach { db.timeSlotDao().delete(it) }
            // The PIN is stored only as its hash; the PIN test enters "1234" against it.
            db.appPolicyDao().insertOrUpdate(db.appPolicyDao().getPolicy()!!.copy(
                dailyLimitWeekdayMinutes = 60, dailyLimitWeekendMinutes = 60, parentPinHash = SecurityUtils.hashPin("1234"),
                childPhoneNumber = "01011112222", parentPhoneNumber = "01033334444,01055556666"))
            // 600 of 3600 seconds used leaves 50 minutes, the value the first test waits for.
            db.dailyUsageDao().insertOrUpdate(DailyUsageEntity(today, 600))
        }
        // Marks onboarding done so the activity opens on the child home; commit writes it before
        // the launch.
        context.getSharedPreferences("quatemex_prefs", 0).edit().putBoolean("onboarding_completed", true).commit()
        ActivityScenario.launch(MainActivity::class.java)
        // The extension button showing means the home screen has composed.
        waitText("사용시간연장")
    }

    /**
     * Polls for up to 10 seconds until at least one node shows the text.
     */
    private fun waitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun cardShowsTimeLeftThenLockedClockWithReason() {
        waitText("50분 00초")
        // 600 + 3000 reaches the 3600-second limit, and the refresh pushes the new 0 so the card
        // can update.
        runBlocking { db.dailyUsageDao().addUsageSeconds(today, 3000); TimeLimitManager.refreshRemainingSeconds(context) }
        waitText("00 : 00")
        rule.onNodeWithText("오늘 허용된 스마트폰 사용 시간이 모두 소진되었습니다.").assertExists()
    }

    @Test
    fun whitelistedTileStartsItsAppAndOneWithoutLaunchEntryToasts() {
        val pkg = "com.example.game"
        val activity = ComponentName(pkg, "$pkg.Main")
        shadowOf(context.packageManager).apply {
            // The installed label differs from the stored name, and the tile is then found by the
            // installed label.
            installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "게임" }
            })
            addActivityIfNotPresent(activity)
            // A launcher entry makes this package startable, unlike the messages tile below.
            addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        runBlocking { db.whitelistAppDao().insert(WhitelistAppEntity(pkg, "저장된 이름")) }
        // The tile count reaching 8 shows the inserted app is listed.
        waitText("8개")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("게임"))
        // Drops earlier intents so only the click's intent is read.
        shadowOf(context).clearNextStartedActivities()
        rule.onNodeWithText("게임").performClick()
        assertEquals(pkg, shadowOf(context).nextStartedActivity.component?.packageName)
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("메시지"))
        rule.onNodeWithText("메시지").performClick()
        // The messages tile has no launch entry here, so clicking it only shows a toast.
        assertEquals("앱을 실행할 수 없습니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wrongPinIsRefusedAndRightPinOpensParentSettings() {
        rule.onNodeWithContentDescription("부모 설정").performClick()
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)).performTextInput("0000")
        rule.onNodeWithText("확인").performClick()
        waitText("비밀번호가 일치하지 않습니다.")
        // performTextInput appends, so this succeeds only if the field was emptied after the
        // refusal.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)).performTextInput("1234")
        rule.onNodeWithText("확인").performClick()
        waitText("부모 관리 설정")
    }

    @Test
    fun extensionRequestReachesHomeServerOpensSmsAndApprovalShowsOnCard() {
        val base = useHomeServer(context)
        rule.onNodeWithText("사용시간연장").performClick()
        rule.onNodeWithText("연장 사유").performTextInput("숙제")
        // Replaces the preset minutes rather than appending to them.
        rule.onNodeWithText("연장 시간 (분)").performTextReplacement("15")
        shadowOf(context).clearNextStartedActivities()
        rule.onNodeWithText("문자 보내기").performClick()
        // Idles Compose on each poll until the SMS intent starts after the server replies.
        rule.waitUntil(10_000) { rule.waitForIdle(); shadowOf(context).peekNextStartedActivity() != null }
        val sms = shadowOf(context).nextStartedActivity
        // The stored comma list becomes semicolon-separated smsto recipients.
        assertEquals("smsto:01033334444;01055556666", sms.dataString)
        // The id the home server gave, not a local "req_" one; the parent's link approves it
        val id = sms.getStringExtra("sms_body")!!.substringAfter("?req=")
        // Round-tripping through Long proves the id is plain digits with no prefix.
        assertEquals(id.toLong().toString(), id)
        URL("$base/?req=$id").readText()
        // 50 minutes left plus the approved 15 gives 1 hour 5 minutes.
        waitText("01시간 05분")
    }
}
