/*
 * Logs into parent settings the way the app does and exercises each tab against the seeded Room
 * database. setUp stores a PIN hash, sets the onboarding flag, launches MainActivity, opens
 * settings from the child home and enters the PIN; tearDown closes the scenario. Helpers idle the
 * main looper while waiting, read the policy, active slots and whitelist straight from the DAOs,
 * switch tabs and consume toasts. Assertions can therefore compare what the screens saved with
 * what Room holds.
 */
package com.quatemex.kids.ui.screens

import android.app.Application
import android.app.usage.UsageStatsManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quatemex.kids.MainActivity
import com.quatemex.kids.data.local.AppDatabase
import com.quatemex.kids.data.local.entity.AllowedTimeSlotEntity
import com.quatemex.kids.data.local.entity.WhitelistAppEntity
import com.quatemex.kids.resetAppState
import com.quatemex.kids.seededDatabase
import com.quatemex.kids.useHomeServer
import com.quatemex.kids.util.SecurityUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

@RunWith(RobolectricTestRunner::class)
// Tall enough for every card; a w…dp qualifier keeps Compose dialogs from ever idling here
@Config(qualifiers = "h1600dp")
class ParentSettingsScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var db: AppDatabase
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        resetAppState()
        db = seededDatabase(context)
        // Only the PIN hash changes; the rest of the seeded policy stays as the tests expect it.
        runBlocking { db.appPolicyDao().insertOrUpdate(policy().copy(parentPinHash = SecurityUtils.hashPin("1234"))) }
        context.getSharedPreferences("quatemex_prefs", 0).edit().putBoolean("onboarding_completed", true).commit()
        // As the app does: child home, its settings button, the PIN
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Idles the main looper while waiting for the settings button to be composed.
        waitFor { rule.onAllNodesWithContentDescription("부모 설정").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("부모 설정").performClick()
        rule.onNodeWithText("비밀번호 (PIN)").performTextInput("1234")
        rule.onNodeWithText("확인").performClick()
        // The settings title showing proves the PIN was accepted.
        waitText("부모 관리 설정")
    }

    /**
     * Closing the scenario ends the activity between tests.
     */
    @After
    fun tearDown() = scenario.close()

    // Work posted to the main thread (toasts, Room results) runs only when its looper is idled
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    private fun waitText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The non-null assertion fails the test if no policy row exists.
     */
    private fun policy() = runBlocking { db.appPolicyDao().getPolicy()!! }
    /**
     * Slots are reduced to label:start-end strings so whole lists compare directly.
     */
    private fun activeSlots() = runBlocking { db.timeSlotDao().getAllActiveSlots() }.map { "${it.label}:${it.startTime}-${it.endTime}" }
    private fun whitelisted(pkg: String) = runBlocking { db.whitelistAppDao().isWhitelisted(pkg) }
    private fun tab(name: String, shown: String) { rule.onNodeWithText(name).performClick(); waitText(shown) }
    /**
     * Resetting after a match makes the next call wait for a fresh toast instead of matching the
     * old one.
     */
    private fun toast(text: String) { waitFor { ShadowToast.getTextOfLatestToast() == text }; ShadowToast.reset() }

    @Test
    fun savingMinutesAndSwitchStoresPolicyAndLogoutLeaves() {
        waitText("평일 (분)")
        // Replacement, not input, overwrites the current minutes.
        rule.onNodeWithText("평일 (분)").performTextReplacement("90")
        rule.onNodeWithText("주말 (분)").performTextReplacement("180")
        rule.onNodeWithText("사용 시간 저장").performClick()
        toast("시간 정책이 저장되었습니다.")
        // The flag is mapped to 1 or 0 so all three values compare as one list.
        assertEquals(listOf(90, 180, 1), policy().run { listOf(dailyLimitWeekdayMinutes, dailyLimitWeekendMinutes, if (isRestrictionEnabled) 1 else 0) })
        // The switch saves at once, with the same toast and no save button.
        rule.onNode(isToggleable()).performClick()
        toast("시간 정책이 저장되었습니다.")
        assertEquals(listOf(90, 180, 0), policy().run { listOf(dailyLimitWeekdayMinutes, dailyLimitWeekendMinutes, if (isRestrictionEnabled) 1 else 0) })
        // Fields the tab does not show are kept
        assertEquals(SecurityUtils.hashPin("1234"), policy().parentPinHash)
        // Logout returns to the child home.
        rule.onNodeWithText("로그아웃").performClick()
        waitText("사용 가능한 앱")
    }

    @Test
    fun addingAndDeletingSlot() {
        // The seeded 08:00–21:00 slot must show before a new one is added.
        waitText("08:00 ~ 21:00")
        rule.onNodeWithText("+ 시간대 추가").performClick()
        rule.onNodeWithText("이름").performTextInput("학원")
        rule.onNodeWithText("시작 (HH:mm)").performTextInput("15:00")
        rule.onNodeWithText("종료 (HH:mm)").performTextInput("17:30")
        rule.onNodeWithText("추가").performClick()
        waitText("15:00 ~ 17:30")
        // The list is in start-time order, so 08:00 comes before 15:00.
        assertEquals(listOf("기본 자유시간:08:00-21:00", "학원:15:00-17:30"), activeSlots())
        // Cards follow the start time, so the new slot's delete button is the second
        rule.onAllNodesWithContentDescription("삭제")[1].performClick()
        // The delete reaches Room asynchronously, so the check polls.
        waitFor { activeSlots() == listOf("기본 자유시간:08:00-21:00") }
    }

    @Test
    fun appSwitchShowsStoredStateAndTogglesIt() {
        val pkg = "com.example.game"
        // The app must be installed for the tab to list it by its label.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "게임" }
        })
        runBlocking { db.whitelistAppDao().insert(WhitelistAppEntity(pkg, "게임")) }
        tab("허용 앱", "게임")
        // The switch is found through its sibling label, so only the game's row matches.
        val switch = rule.onNode(isToggleable() and hasAnySibling(hasText("게임")))
        // The app is stored as whitelisted, so the switch starts on; each click writes the new
        // state to Room.
        switch.assertIsOn().performClick()
        waitFor { !whitelisted(pkg) }
        switch.assertIsOff().performClick()
        waitFor { whitelisted(pkg) }
    }

    @Test
    fun usageTabListsAppTime() {
        val now = System.currentTimeMillis()
        val usage = shadowOf(context.getSystemService(UsageStatsManager::class.java))
        // Two daily buckets of one app, the older one reaching back into yesterday
        for ((first, ms) in listOf(now - 86_400_000L to 65_000L, now to 60_500L)) usage.addUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            UsageStatsBuilder.newBuilder().setPackageName("com.example.video")
                .setFirstTimeStamp(first).setLastTimeStamp(now).setTotalTimeInForeground(ms).build()
        )
        // 65,000 + 60,500 ms = 125.5 s, shown as 2 minutes 5 seconds: both buckets are summed, the
        // older one included, and the half second is dropped.
        tab("사용 리포트", "2분 5초")
        rule.onNodeWithText("com.example.video").assertExists()
    }

    @Test
    fun savingPhones() {
        tab("서버·보안", "아이 휴대폰 번호")
        rule.onNodeWithText("아이 휴대폰 번호").performTextInput("010-1111-2222")
        rule.onNodeWithText("부모 번호 1").performTextInput("01033334444")
        rule.onNodeWithText("+ 번호 추가").performClick()
        rule.onNodeWithText("부모 번호 2").performTextInput("01055556666")
        rule.onNodeWithText("저장").performClick()
        // The toast reports how many parent numbers were saved.
        toast("전화번호가 저장되었습니다. (부모 2명 등록됨)")
        // Dashes are stripped and the parents are joined with a comma.
        assertEquals("01011112222" to "01033334444,01055556666", policy().run { childPhoneNumber to parentPhoneNumber })
    }

    @Test
    fun backupThenRestoreBringsPolicyBackAndBlankChildNumberIsRefused() {
        useHomeServer(context)
        tab("서버·보안", "동기화")
        // Both buttons refuse to run without a child number.
        for (button in listOf("동기화", "원격 관리")) {
            rule.onNodeWithText(button).performClick()
            toast("자녀 전화번호를 먼저 입력해주세요.")
        }
        rule.onNodeWithText("아이 휴대폰 번호").performTextInput("01099998888")
        rule.onNodeWithText("동기화").performClick()
        // The backup captures the policy, slots and whitelist as they stand now.
        toast("홈서버로 정책 백업 완료!")
        runBlocking {
            // These local changes after the backup are what restoring must undo: new limits, an
            // extra slot and the calculator removed.
            db.appPolicyDao().insertOrUpdate(policy().copy(dailyLimitWeekdayMinutes = 30, dailyLimitWeekendMinutes = 60))
            db.timeSlotDao().insert(AllowedTimeSlotEntity(label = "밤", startTime = "22:00", endTime = "23:00", daysOfWeek = "SAT"))
            db.whitelistAppDao().deleteByPackage("com.google.android.calculator")
        }
        rule.onNodeWithText("원격 관리").performClick()
        toast("홈서버 정책 복원 완료!")
        // Restore brings back the backed-up 120/240 minutes, drops the added slot and re-adds the
        // calculator.
        assertEquals(120 to 240, policy().run { dailyLimitWeekdayMinutes to dailyLimitWeekendMinutes })
        assertEquals(listOf("기본 자유시간:08:00-21:00"), activeSlots())
        assertTrue(whitelisted("com.google.android.calculator"))
    }

    @Test
    fun pinChangeNeedsRightOldPinAndMatchingNewOne() {
        tab("서버·보안", "비밀번호 변경")
        // Replacement keeps each attempt from appending to the previous attempt's text.
        fun change(old: String, new: String, confirm: String, message: String) {
            rule.onNodeWithText("현재 비밀번호").performTextReplacement(old)
            rule.onNodeWithText("새 비밀번호").performTextReplacement(new)
            rule.onNodeWithText("새 비밀번호 확인").performTextReplacement(confirm)
            rule.onNodeWithText("비밀번호 변경").performClick()
            toast(message)
        }
        change("0000", "5678", "5678", "현재 비밀번호가 올바르지 않습니다.")
        change("1234", "5678", "5679", "새 비밀번호가 비어 있거나 확인 값과 다릅니다.")
        // An empty new PIN gets the same refusal as a mismatch.
        change("1234", "", "", "새 비밀번호가 비어 있거나 확인 값과 다릅니다.")
        // None of the refused attempts changed the stored hash.
        assertEquals(SecurityUtils.hashPin("1234"), policy().parentPinHash)
        change("1234", "5678", "5678", "비밀번호가 성공적으로 변경되었습니다.")
        // Success stores the hash of the new PIN in place of the old one.
        assertEquals(SecurityUtils.hashPin("5678"), policy().parentPinHash)
    }
}
